package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Handles the token adoption result for one login fragment.
 */
final class AdoptionCallback implements ResultCallback {
    private OperatorLoginFragment fragment;

    AdoptionCallback(OperatorLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object object) {
        // webView is set to null after the first success, so the session clearing runs once.
        if (fragment.webView != null) {
            fragment.webView.clearCache(true);
            fragment.webView.clearHistory();
            fragment.webView.clearFormData();
            fragment.webView = null;
        }
    }

    @Override
    public final void onError(String code) {
        // Clearing the flag lets a later redirect start a new adoption request.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.adoptionInProgress = false;
        AlertDialog.Builder builder;
        View dialogView;
        AlertDialog dialog;
        TextView textView;
        Button button;
        Button button2;
        // Code "2" (compared ignoring case) only selects a different message; both branches build
        // the same Retry/Cancel dialog. code must not be null.
        if (!code.equalsIgnoreCase("2")) {
            String errorMessage = fragment.getActivity().getResources().getString(R.string.adoption_error);
            builder = new AlertDialog.Builder(fragment.getActivity());
            dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_adoption_error, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            textView = (TextView) dialogView.findViewById(R.id.dialog_message);
            textView.setText(errorMessage);
            button = (Button) dialogView.findViewById(R.id.btn_dialog_retry);
            button.setText(R.string.adoption_retry);
            button.setOnClickListener(new RetryClickListener(fragment, dialog));
            button2 = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
            button2.setText(R.string.adoption_cancel);
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new CancelClickListener(fragment, dialog));
            // Not cancelable, so the dialog closes only through Retry or Cancel.
            dialog.setCancelable(false);
            dialog.show();
        } else {

            String errorMessage = fragment.getActivity().getResources().getString(R.string.adoption_error_code2);
            builder = new AlertDialog.Builder(fragment.getActivity());
            dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_adoption_error, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            textView = (TextView) dialogView.findViewById(R.id.dialog_message);
            textView.setText(errorMessage);
            button = (Button) dialogView.findViewById(R.id.btn_dialog_retry);
            button.setText(R.string.adoption_retry);
            button.setOnClickListener(new RetryClickListener(fragment, dialog));
            button2 = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
            button2.setText(R.string.adoption_cancel);
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new CancelClickListener(fragment, dialog));
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
