/*
 * Shows the connect-devices screen to users without premium, on top of the shared BaseScreen
 * behaviour. Content loading fills in the title and, for active accounts, the linked plan and
 * uninstall texts; otherwise it either shows a promotion or hides the promotion view. The
 * event-handler overrides only pass each event on to the base class.
 */
package app.core;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

public class ConnectDevicesNonPremiumScreen extends BaseScreen {
    @Override
    protected String getUpstreamViewName() {
        // The base screen reads this fixed name as this view's identifier.
        return "Connect Devices Non Premium View";
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_connect_devices;
    }

    @Override
    protected final View getAnchorView() {
        // onBiometricChanged uses this view as the anchor for its security alert.
        return findViewById(R.id.connect_devices_anchor);
    }

    @Override
    protected void loadContentViews() {
        // The base class sets up its shared views first, and the code below then changes this
        // layout's own views.
        super.loadContentViews();
        ((TextView) findViewById(R.id.connect_devices_title)).setText(getResources().getString(R.string.connect_devices_title));
        // For an active account this shows two HTML texts with clickable links, stores the license
        // term version, and hides view R.id.connect_devices_promotion.
        if (AccountManager.getInstance().isActive()) {
            ((Button) findViewById(R.id.connect_devices_button)).setText(R.string.connect_devices_button);
            TextView myPlanDescription = findViewById(R.id.connect_devices_plan);
            // The link text is put into the format string as argument %1, and Html.fromHtml turns
            // the markup into spans; LinkMovementMethod is what makes those spans respond to taps.
            String myPlanText = getResources().getString(R.string.connect_devices_plan, new Object[]{getResources().getString(R.string.connect_devices_plan_link)});
            myPlanDescription.setText(Html.fromHtml(myPlanText));
            myPlanDescription.setMovementMethod(LinkMovementMethod.getInstance());
            TextView uninstallText = findViewById(R.id.connect_devices_uninstall);
            uninstallText.setText(Html.fromHtml(getResources().getString(R.string.connect_devices_uninstall, new Object[]{getResources().getString(R.string.connect_devices_uninstall_link)})));
            uninstallText.setMovementMethod(LinkMovementMethod.getInstance());
            myPlanDescription.setVisibility(View.VISIBLE);
            uninstallText.setVisibility(View.VISIBLE);
            // Writes a fixed term-version string under this key each time an active account opens
            // the screen.
            Prefs.putString("license_term_version", "4.9.10.4");
        } else {
            // The returned instance is not kept; the call happens just before the static period
            // check.
            PromotionHelper.getInstance();
            // Inside the promotion period this returns right after showPromotion, so view
            // R.id.connect_devices_promotion is hidden on every path except this one.
            if (PromotionHelper.isWithinValidPeriod()) {
                showPromotion();
                return;
            }
        }
        findViewById(R.id.connect_devices_promotion).setVisibility(View.GONE);
    }

    @Override
    @Subscribe
    public void onEventReceived(SessionEvent sessionEvent) {
        super.onEventReceived(sessionEvent);
    }

    @Override
    @Subscribe
    public void onDataReceived(DataEvent dataEvent) {
        super.onDataReceived(dataEvent);
    }

    @Override
    @Subscribe
    public void onCorrectPassword(BusEvents.CorrectPasswordEvent correctPasswordEvent) {
        super.onCorrectPassword(correctPasswordEvent);
    }

    @Override
    public void onBiometricChanged(String currentPassword) {
        showSecurityAlertForFingerprintChange(getAnchorView());
    }

    @Override
    @Subscribe
    public void onDecryptFailure(BusEvents.DecryptFailureEvent decryptFailureEvent) {
        super.onDecryptFailure(decryptFailureEvent);
    }

    @Override
    @Subscribe
    public void onNetworkEventReceived(BusEvents.NetworkEvent networkEvent) {
        super.onNetworkEventReceived(networkEvent);
    }
}
