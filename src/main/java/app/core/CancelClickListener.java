/*
 * When the adoption error dialog's cancel button is tapped, it dismisses the dialog and pops the
 * fragment manager's back stack, leaving the operator login screen.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private OperatorLoginFragment fragment;
    private AlertDialog dialog;

    CancelClickListener(OperatorLoginFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        // The dialog is dismissed first so it does not outlive the fragment being popped.
        fragment.getFragmentManager().popBackStack();
    }
}
