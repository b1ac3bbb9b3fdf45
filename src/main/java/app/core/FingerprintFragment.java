package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import javax.crypto.Cipher;

/**
 * Fingerprint dialog over the platform's FingerprintManager. With a password it stores that
 * password under the fingerprint key (enrol); without one it reads the stored one back (unlock).
 * The host activity is its Listener. The keystore ciphers come from KeystoreCipherHelper.
 */
public class FingerprintFragment extends DialogFragment {

    public interface Listener {
        /** The password read or stored with the fingerprint, or null when the dialog was cancelled. */
        void onBiometricConfirmedOrCancelled(String password);

        /** The fingerprint key cannot be used: "" when fingerprint login is off now. */
        void onBiometricChanged(String password);
    }

    public interface Stage {
        int FINGERPRINT = 1;
    }

    /** Set by KeystoreCipherHelper before the dialog is added; FINGERPRINT listens to the sensor. */
    public int stage;

    private CancellationSignal signal;

    public static FingerprintFragment newInstance(String password) {
        FingerprintFragment fragment = new FingerprintFragment();
        Bundle args = new Bundle();
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_hint)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(null, false);
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stage != Stage.FINGERPRINT) {
            return;
        }
        final String password = requireArguments().getString("password");
        Cipher cipher;
        try {
            cipher = KeystoreCipherHelper.createGcmCipher(password);
        } catch (Exception e) {
            CrashReporter.report(e);
            cipher = null;
        }
        if (cipher == null) {
            finish(null, true);
            return;
        }
        FingerprintManager manager = (FingerprintManager) requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
        signal = new CancellationSignal();
        manager.authenticate(new FingerprintManager.CryptoObject(cipher), signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                Cipher confirmed = result.getCryptoObject().getCipher();
                if (password == null) {
                    String stored = KeystoreCipherHelper.decryptStoredPassword(confirmed);
                    finish(stored, stored == null);
                } else {
                    finish(password, !KeystoreCipherHelper.encryptAndStorePassword(confirmed, password));
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                // A cancel is this dialog's own, from onPause.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    finish(null, false);
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (signal != null) {
            signal.cancel();
            signal = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        finish(null, false);
    }

    private void finish(String password, boolean keyUnusable) {
        Listener listener = (Listener) getActivity();
        dismissAllowingStateLoss();
        if (listener == null) {
            return;
        }
        if (keyUnusable) {
            listener.onBiometricChanged("");
        } else {
            listener.onBiometricConfirmedOrCancelled(password);
        }
    }
}
