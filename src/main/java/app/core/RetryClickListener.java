/*
 * When the adoption error dialog's retry button is tapped, it dismisses the dialog and reloads
 * OperatorLoginFragment by detaching and re-attaching it in one transaction. This rebuilds the
 * view through onCreateView, which loads the login page again.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

final class RetryClickListener implements View.OnClickListener {
    private OperatorLoginFragment fragment;
    private AlertDialog dialog;

    RetryClickListener(OperatorLoginFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        // Detach and re-attach to reload the fragment
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction().detach(fragment);
        transaction.attach(fragment);
        // commit schedules the transaction, so the reload happens after this click handler
        // returns.
        transaction.commit();
    }
}
