package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckedTextView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On a device with a fingerprint reader, enrolling the typed password fails by design: the
 * keystore cipher's hidden class and method names decode to nothing, so KeystoreCipherHelper
 * throws, and the dialog turns fingerprint login off and hands back to the password.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintJobTest {

    @Test
    public void enrolFailsAndFingerprintLoginIsSwitchedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        FingerprintKeyStore.init(app);
        FingerprintKeyStore.ensureKeys(); // as the splash does: the fingerprint key now exists
        LoginActivity login = LoginJobTest.open(new Intent(app, LoginActivity.class));
        CheckedTextView fingerprint = login.findViewById(R.id.login_fingerprint);
        assertTrue(fingerprint.isShown());

        fingerprint.performClick();
        ((EditText) login.findViewById(R.id.login_password)).setText("master-1");
        login.findViewById(R.id.login_button).performClick();
        LoginJobTest.await(() -> !fingerprint.isEnabled());

        assertFalse(fingerprint.isChecked());
        assertTrue(CrashReporter.reported.stream().anyMatch(t -> t instanceof ArrayIndexOutOfBoundsException));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
