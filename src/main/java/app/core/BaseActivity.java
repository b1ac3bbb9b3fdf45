package app.core;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.telteno.key.internal.BusProvider;

/**
 * Base of the app's screens: onCreate sets the content view from getContentView() and then
 * calls loadContentViews(). The screen is on the event bus while it is resumed.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    protected abstract int getContentView();

    protected abstract void loadContentViews();

    /** Screen name reported upstream. */
    protected abstract String getUpstreamViewName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        loadContentViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    public void showSnackbar(View view, String text, int duration) {
        Snackbar.make(view, text, duration).show();
    }

    public void showErrorSnackbar(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.red, getTheme()));
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /** Side margins of a content view: none on narrow screens, wider on large ones. */
    public void setMargins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int margin = getResources().getDimensionPixelSize(R.dimen.content_side_margin);
        params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
        view.setLayoutParams(params);
    }

    /** Shows a progress dialog with the given title resource (0 for none) and message. */
    public void showProgressDialog(int titleId, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        if (titleId != 0) {
            progressDialog.setTitle(titleId);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Tells the user that the enrolled fingerprints changed, so fingerprint login was switched off. */
    public void showSecurityAlertForFingerprintChange(View anchor) {
        showErrorSnackbar(anchor, getString(R.string.fingerprint_changed_alert), Snackbar.LENGTH_LONG);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
