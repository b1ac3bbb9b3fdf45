package app.core;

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
     * Returns false for a null str. An empty entry in the array matches every non-null str.
     */
    static boolean startsWithAnyOf(Context context, String str, int arrayResId) {
        if (str != null) {
            for (String prefix : context.getResources().getStringArray(arrayResId)) {
                if (str.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Codes 1–5 and 7–14 count as recognized. Code 6 and anything outside 1–14 count as
     * unrecognized.
     */
    static boolean isUnrecognizedError(int i) {
        switch (i) {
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

    /**
     * Does nothing, and reports no result, unless the host is a DeviceCredentialHandlerActivity.
     * Every failure before the launch reports result 0 to the host.
     */
    static void launchDeviceCredentialConfirmation(FragmentActivity hostActivity, Bundle bundle, Runnable runnable) {
        if (!(hostActivity instanceof DeviceCredentialHandlerActivity)) {
            return;
        }
        DeviceCredentialHandlerActivity deviceCredentialHandlerActivity = (DeviceCredentialHandlerActivity) hostActivity;
        KeyguardManager keyguardManager;
        // getSystemService(Class) exists only from API 23; older versions look the service up by
        // name.
        if (Build.VERSION.SDK_INT >= 23) {
            keyguardManager = (KeyguardManager) deviceCredentialHandlerActivity.getSystemService(KeyguardManager.class);
        } else {
            Object systemService = deviceCredentialHandlerActivity.getSystemService("keyguard");
            if (systemService instanceof KeyguardManager) {
                keyguardManager = (KeyguardManager) systemService;
            } else {
                deviceCredentialHandlerActivity.handleDeviceCredentialResult(0);
                return;
            }
        }
        if (keyguardManager == null) {
            deviceCredentialHandlerActivity.handleDeviceCredentialResult(0);
            return;
        }
        CharSequence charSequence = null;
        CharSequence charSequence2 = null;
        if (bundle != null) {
            charSequence2 = bundle.getCharSequence("title");
            charSequence = bundle.getCharSequence("subtitle");
        }
        Intent createConfirmDeviceCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(charSequence2, charSequence);
        if (createConfirmDeviceCredentialIntent == null) {
            deviceCredentialHandlerActivity.handleDeviceCredentialResult(0);
            return;
        }
        // The shared state is marked as confirming before the runnable runs and before the screen
        // starts, so both see the new state.
        if (AuthStateHolder.instance == null) {
            AuthStateHolder.instance = new AuthStateHolder();
        }
        AuthStateHolder authStateHolder = AuthStateHolder.instance;
        authStateHolder.confirmingDeviceCredential = true;
        authStateHolder.state = 2;
        if (runnable != null) {
            runnable.run();
        }
        // FLAG_ACTIVITY_MULTIPLE_TASK | FLAG_ACTIVITY_NEW_DOCUMENT
        createConfirmDeviceCredentialIntent.setFlags(134742016);
        deviceCredentialHandlerActivity.startActivityForResult(createConfirmDeviceCredentialIntent, 0);
    }
}
