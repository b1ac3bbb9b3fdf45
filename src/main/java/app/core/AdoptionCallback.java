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
            String errorMessage = fragment.getActivity().getResources().getString(2131689727);
            builder = new AlertDialog.Builder(fragment.getActivity());
            dialogView = fragment.getActivity().getLayoutInflater().inflate(2131492966, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            textView = (TextView) dialogView.findViewById(2131296697);
            textView.setText(errorMessage);
            button = (Button) dialogView.findViewById(2131296444);
            button.setText(2131689829);
            button.setOnClickListener(new RetryClickListener(fragment, dialog));
            button2 = (Button) dialogView.findViewById(2131296443);
            button2.setText(2131689552);
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new CancelClickListener(fragment, dialog));
            // Not cancelable, so the dialog closes only through Retry or Cancel.
            dialog.setCancelable(false);
            dialog.show();
        } else {

            String errorMessage = fragment.getActivity().getResources().getString(2131689554);
            builder = new AlertDialog.Builder(fragment.getActivity());
            dialogView = fragment.getActivity().getLayoutInflater().inflate(2131492966, (ViewGroup) fragment.getView(), false);
            builder.setView(dialogView);
            dialog = builder.create();
            textView = (TextView) dialogView.findViewById(2131296697);
            textView.setText(errorMessage);
            button = (Button) dialogView.findViewById(2131296444);
            button.setText(2131689829);
            button.setOnClickListener(new RetryClickListener(fragment, dialog));
            button2 = (Button) dialogView.findViewById(2131296443);
            button2.setText(2131689552);
            button2.setVisibility(View.VISIBLE);
            button2.setOnClickListener(new CancelClickListener(fragment, dialog));
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
