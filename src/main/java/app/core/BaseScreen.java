package app.core;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A base activity that answers the vault and security events itself, reporting them at the
 * screen's anchor view. Subclasses annotate the handlers they take (the bus reads the annotations
 * on the concrete class) and call through to these.
 */
public abstract class BaseScreen extends BaseActivity {

    /** The view that snackbars of this screen are shown at. */
    protected abstract View getAnchorView();

    @Override
    protected void loadContentViews() {
        dismissProgressDialog();
    }

    /** Shows the running promotion (its end date when a campaign sets one) and records that it was shown. */
    protected void showPromotion() {
        String text = Campaign.getActive() == null ? getString(R.string.promotion_offer)
                : getString(R.string.promotion_valid_until, PromotionHelper.getFormattedExpiryDate());
        showSnackbar(getAnchorView(), text, Snackbar.LENGTH_LONG);
        PromotionHelper.markPromotionShown();
    }

    /** The vault is open: what the screen waited for is done. */
    public void onEventReceived(SessionEvent sessionEvent) {
        dismissProgressDialog();
    }

    /** The vault's data changed (entries or tickets): the screen shows it again. */
    public void onDataReceived(DataEvent dataEvent) {
        loadContentViews();
    }

    public void onCorrectPassword(BusEvents.CorrectPasswordEvent correctPasswordEvent) {
        dismissProgressDialog();
    }

    public void onBiometricChanged(String currentPassword) {
        showSecurityAlertForFingerprintChange(getAnchorView());
    }

    public void onDecryptFailure(BusEvents.DecryptFailureEvent decryptFailureEvent) {
        if ("FAIL_DECRIPT".equalsIgnoreCase(decryptFailureEvent.reason)) {
            showErrorSnackbar(getAnchorView(), getString(R.string.something_went_wrong), 4000);
        }
    }

    /** A synced vault cannot be opened with the current password. */
    public void onNetworkEventReceived(BusEvents.NetworkEvent networkEvent) {
        dismissProgressDialog();
        showErrorSnackbar(getAnchorView(), getString(R.string.something_went_wrong), 4000);
    }
}
