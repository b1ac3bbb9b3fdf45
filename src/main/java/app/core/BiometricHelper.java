/*
 * Provides biometric-prompt support checks: matching text against prefixes from a string-array
 * resource, classifying error codes, and starting the system device-credential confirmation
 * screen. The confirmation path takes the keyguard manager, builds its intent from the bundle's
 * title and subtitle, and marks the shared AuthStateHolder singleton before it launches. Every
 * failure after the host-activity check reports a cancelled result back to the handler activity.
 */
package app.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.DeviceCredentialHandlerActivity;
import androidx.fragment.app.FragmentActivity;

public final class BiometricHelper {
    public boolean[] flags = {false, false, false};
    public int authenticatorTypes = 3;
    /**
     * Returns false for a null text. An empty entry in the array matches every non-null text.
     */
    static boolean startsWithAnyOf(Context context, String text, int arrayResId) {
        if (text != null) {
            // Prefixes are tried in array order, and the first one that matches ends the scan.
            for (String prefix : context.getResources().getStringArray(arrayResId)) {
                if (text.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only codes 1–5 and 7–14 count as recognized, so 0, 6, negative codes and anything above 14
     * return true; for example, 6 returns true and 7 returns false.
     */
    static boolean isUnrecognizedError(int errorCode) {
        switch (errorCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return false;
            default:
                return true;
        }
    }

    static void launchDeviceCredentialConfirmation(FragmentActivity hostActivity, Bundle bundle, Runnable runnable) {
        // Any other host returns with no result, so the caller gets no cancel callback on this
        // path.
        if (!(hostActivity instanceof DeviceCredentialHandlerActivity)) {
            return;
        }
        DeviceCredentialHandlerActivity deviceCredentialHandlerActivity = (DeviceCredentialHandlerActivity) hostActivity;
        KeyguardManager keyguardManager;
        // API 23 added the typed getSystemService overload; older releases look the service up by
        // its string name and must check its type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = deviceCredentialHandlerActivity.getSystemService(KeyguardManager.class);
        } else {
            Object systemService = deviceCredentialHandlerActivity.getSystemService("keyguard");
            if (systemService instanceof KeyguardManager) {
                keyguardManager = (KeyguardManager) systemService;
            } else {
                deviceCredentialHandlerActivity.handleDeviceCredentialResult(Activity.RESULT_CANCELED);
                return;
            }
        }
        if (keyguardManager == null) {
            deviceCredentialHandlerActivity.handleDeviceCredentialResult(Activity.RESULT_CANCELED);
            return;
        }
        CharSequence subtitle = null;
        CharSequence title = null;
        if (bundle != null) {
            title = bundle.getCharSequence("title");
            subtitle = bundle.getCharSequence("subtitle");
        }
        // A null intent from the keyguard manager is reported as a cancellation.
        Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(title, subtitle);
        if (confirmIntent == null) {
            deviceCredentialHandlerActivity.handleDeviceCredentialResult(Activity.RESULT_CANCELED);
            return;
        }
        // The singleton is created lazily, so later readers see the flags set just below.
        if (AuthStateHolder.instance == null) {
            AuthStateHolder.instance = new AuthStateHolder();
        }
        AuthStateHolder authStateHolder = AuthStateHolder.instance;
        // Both flags are set before the runnable runs and before the launch, so code the runnable
        // triggers already sees state 2.
        authStateHolder.confirmingDeviceCredential = true;
        authStateHolder.state = 2;
        if (runnable != null) {
            runnable.run();
        }
        // FLAG_ACTIVITY_MULTIPLE_TASK | FLAG_ACTIVITY_NEW_DOCUMENT
        confirmIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The result comes back to the handler activity with request code 0.
        deviceCredentialHandlerActivity.startActivityForResult(confirmIntent, 0);
    }
}
