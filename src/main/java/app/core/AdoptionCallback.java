/*
 * Handles the outcome of a token adoption started by OperatorLoginFragment, working directly on
 * that fragment's package-private fields. On success it wipes the login WebView's cache, history
 * and form data, then drops the fragment's reference to it. On error it hides the progress bar and
 * clears adoptionInProgress, so the next loopback redirect can start a new adoption. It then shows
 * a dialog with retry and cancel buttons, which hand the same dialog to RetryClickListener or
 * CancelClickListener. Error code "2" selects a different message string; otherwise both branches
 * build an identical dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Holds the fragment whose views and adoption flag the callbacks change; it is set once in the
 * constructor.
 */
final class AdoptionCallback implements ResultCallback {
    private OperatorLoginFragment fragment;

    AdoptionCallback(OperatorLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object object) {
        // The null check makes a repeated success a no-op, because the first success sets webView
        // to null.
        if (fragment.webView != null) {
            fragment.webView.clearCache(true);
            fragment.webView.clearHistory();
            fragment.webView.clearFormData();
            fragment.webView = null;
        }
    }

    @Override
    public final void onError(String code) {
        // The progress bar was shown when the request was enqueued. Hiding it here, together with
        // the flag reset, returns the screen to an idle state.
        fragment.progressBar.setVisibility(View.GONE);
        // OperatorLoginFragment.LoginWebViewClient refuses to start an adoption while this flag is
        // true, so a failed request must reset it or no retry could ever be sent.
        fragment.adoptionInProgress = false;
        AlertDialog.Builder builder;
        View dialogView;
        AlertDialog dialog;
        TextView messageText;
        Button retryButton;
        Button cancelButton;
        // code must be non-null because equalsIgnoreCase is called on it. The only difference
        // between the branches is which message resource is shown.
        if (!code.equalsIgnoreCase("2")) {
            String errorMessage = fragment.getActivity().getResources().getString(R.string.adoption_error);
            builder = new AlertDialog.Builder(fragment.getActivity());
            // The fragment's root view is passed only so the layout parameters resolve;
            // attachToRoot is false, so the dialog owns the inflated view.
            dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_adoption_error, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            messageText = dialogView.findViewById(R.id.dialog_message);
            messageText.setText(errorMessage);
            retryButton = dialogView.findViewById(R.id.btn_dialog_retry);
            retryButton.setText(R.string.adoption_retry);
            // Each listener gets the dialog so it can dismiss it before acting on the fragment.
            retryButton.setOnClickListener(new RetryClickListener(fragment, dialog));
            cancelButton = dialogView.findViewById(R.id.btn_dialog_cancel);
            cancelButton.setText(R.string.adoption_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new CancelClickListener(fragment, dialog));
            // Back presses and outside taps do not dismiss the dialog, so the user must choose
            // retry or cancel.
            dialog.setCancelable(false);
            dialog.show();
        } else {

            // Same dialog as the branch above, but with the message reserved for error code "2".
            String errorMessage = fragment.getActivity().getResources().getString(R.string.adoption_error_code2);
            builder = new AlertDialog.Builder(fragment.getActivity());
            dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_adoption_error, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            messageText = dialogView.findViewById(R.id.dialog_message);
            messageText.setText(errorMessage);
            retryButton = dialogView.findViewById(R.id.btn_dialog_retry);
            retryButton.setText(R.string.adoption_retry);
            retryButton.setOnClickListener(new RetryClickListener(fragment, dialog));
            cancelButton = dialogView.findViewById(R.id.btn_dialog_cancel);
            cancelButton.setText(R.string.adoption_cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new CancelClickListener(fragment, dialog));
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
