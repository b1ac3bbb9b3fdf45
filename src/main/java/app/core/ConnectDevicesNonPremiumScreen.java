package app.core;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

/**
 * Layout, views and strings come from fixed resource ids. The screen reports itself upstream as
 * "Connect Devices Non Premium View".
 */
public class ConnectDevicesNonPremiumScreen extends BaseScreen {
    @Override
    protected String getUpstreamViewName() {
        return "Connect Devices Non Premium View";
    }

    @Override
    protected int getContentView() {
        return 2131492900;
    }

    @Override
    protected final View getAnchorView() {
        return findViewById(2131296502);
    }

    @Override
    protected void loadContentViews() {
        super.loadContentViews();
        ((TextView) findViewById(2131296881)).setText(getResources().getString(2131689598));
        // For an active account this shows two HTML texts with clickable links, stores the license
        // term version, and hides view 2131296878.
        if (AccountManager.getInstance().isActive()) {
            ((Button) findViewById(2131296501)).setText(2131689512);
            TextView myPlanDescription = (TextView) findViewById(2131296898);
            String myPlanText = getResources().getString(2131689627, new Object[]{getResources().getString(2131689900)});
            // Html.fromHtml turns the markup in the formatted string into spans, and
            // LinkMovementMethod makes its links respond to taps.
            myPlanDescription.setText(Html.fromHtml(myPlanText));
            myPlanDescription.setMovementMethod(LinkMovementMethod.getInstance());
            TextView uninstallText = (TextView) findViewById(2131296760);
            uninstallText.setText(Html.fromHtml(getResources().getString(2131689804, new Object[]{getResources().getString(2131689901)})));
            uninstallText.setMovementMethod(LinkMovementMethod.getInstance());
            myPlanDescription.setVisibility(View.VISIBLE);
            uninstallText.setVisibility(View.VISIBLE);
            Prefs.putString("license_term_version", "4.9.10.4");
        } else {
            PromotionHelper.getInstance();
            // Inside the promotion period this returns right after showPromotion, so view
            // 2131296878 is hidden on every path except this one.
            if (PromotionHelper.isWithinValidPeriod()) {
                showPromotion();
                return;
            }
        }
        findViewById(2131296878).setVisibility(View.GONE);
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

    /**
     * Unlike the other handlers, this does not call super; it shows the security alert anchored to
     * the anchor view.
     */
    @Override
    public void onBiometricChanged(String currentPassword) {
        showSecurityAlertForFingerprintChange(getAnchorView());
    }

    @Override
    @Subscribe
    public void onFailtoDecriptLocaldata(BusEvents.DecryptFailureEvent decryptFailureEvent) {
        super.onFailtoDecriptLocaldata(decryptFailureEvent);
    }

    @Override
    @Subscribe
    public void onNetworkEventReceived(BusEvents.NetworkEvent networkEvent) {
        super.onNetworkEventReceived(networkEvent);
    }
}
