package androidx.biometric;

import androidx.appcompat.app.AppCompatActivity;

/**
 * STAND-IN for androidx.biometric's DeviceCredentialHandlerActivity (no served androidx.biometric
 * version has it): only the member the app calls. It finishes with the confirmation's result.
 */
public class DeviceCredentialHandlerActivity extends AppCompatActivity {
    public int result = -1;

    public void handleDeviceCredentialResult(int resultCode) {
        result = resultCode;
        setResult(resultCode);
        finish();
    }
}
