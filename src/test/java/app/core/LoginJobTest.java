/*
 * Robolectric tests of LoginActivity. Before each test a vault is stored under "master-1" and the
 * screen is opened. The tests then submit text into the password field and wait with await(),
 * which advances the main looper's fake clock so delays and animations progress. They cover a
 * correct password through the logo animation to MainActivity, recovery through
 * MasterPasswordActivity and the QR reader, wrong tries that end in a lockout, and an empty field.
 * FingerprintJobTest reuses open() and await().
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Login with the master password; a wrong one shakes, shows the error and locks out after three more. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * setUp() sets both fields again before each test, so no state passes from one test to the
     * next.
     */
    LoginActivity login;
    EditText password;

    /** Runs the main looper (fake clock, so animations advance) until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 60 s of wall time. Each round moves the fake clock 20 ms, so delayed posts
        // and animation frames run.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The short sleep gives background threads time to post their results to the looper.
            Thread.sleep(2);
        }
    }

    /** A vault stored under "master-1" and the login screen opened as the splash opens it. */
    static LoginActivity open(Intent intent) throws InterruptedException {
        // Login stores the vault; waiting for a non-empty "records" means the screen then finds a
        // saved vault to check passwords against.
        AccountManager.getInstance().login("master-1");
        await(() -> !Prefs.getString("records").isEmpty());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    void submit(String text) {
        // submit() does not wait, so callers await the outcome.
        password.setText(text);
        login.findViewById(R.id.login_button).performClick();
    }

    @Before
    public void setUp() throws Exception {
        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        password = login.findViewById(R.id.login_password);
    }

    @Test
    public void rightPasswordOpensMainActivity() throws Exception {
        // With the promotion marked shown, HomeActivity has no promotion to show.
        PromotionHelper.markPromotionShown(); // no promotion due: HomeActivity would show it
        // While the choreographer is paused, frames come only as await() moves the clock. The 20
        // ms steps therefore drive the logo animation frame by frame.
        ShadowChoreographer.setPaused(true); // frames follow the clock, as drawn on a device
        submit("master-1");
        await(() -> !login.findViewById(R.id.main_outter_layout).isShown());
        // The outer layout is hidden first while the logo stays shown; the next activity starts
        // only after that.
        assertTrue(login.findViewById(R.id.logo).isShown()); // its shrink animation must be drawn to end
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A successful login leaves "locked" empty.
        assertEquals("", Prefs.getString("locked"));
    }

    @Test
    public void forgotLinkGoesThroughRecoveryAndSubmitsItsPassword() throws Exception {
        PromotionHelper.markPromotionShown();
        login.findViewById(R.id.forgot_password).performClick();
        // The forgot link starts a screen for a result with request code 3.
        ShadowActivity.IntentForResult forgot = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(3, forgot.requestCode);
        // Clearing the started list means the later check reads MainActivity and not this recovery
        // intent.
        shadowOf(login).clearNextStartedActivities();
        MasterPasswordActivity master = Robolectric.buildActivity(MasterPasswordActivity.class, forgot.intent).setup().get();
        master.findViewById(R.id.recovery_code_button).performClick();
        Intent qr = shadowOf(master).getNextStartedActivity();
        assertEquals(QrCodeReaderActivity.class.getName(), qr.getComponent().getClassName());

        // A RESULT_OK with "MASTER_PASSWORD" from the QR reader makes the recovery screen finish.
        shadowOf(master).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("MASTER_PASSWORD", "master-1"));
        assertTrue(master.isFinishing());
        // The recovery screen's own result intent goes back to login under the same forgot intent,
        // and login then uses that password to open MainActivity.
        shadowOf(login).receiveResult(forgot.intent, Activity.RESULT_OK, shadowOf(master).getResultIntent());
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsErrorThenLocksOut() throws Exception {
        String wrong = login.getString(R.string.prompt_password_wrong);
        // Each of the first three wrong tries shows the wrong-password error and empties the
        // field.
        for (int i = 0; i < 3; i++) {
            submit("wrong");
            await(() -> password.getError() != null);
            assertEquals(wrong, password.getError().toString());
            assertEquals("", password.getText().toString());
        }
        // The fourth wrong try shows the blocked message formatted with "1" and disables the
        // field, and no activity starts.
        submit("wrong");
        await(() -> password.getError() != null);
        assertEquals(login.getString(R.string.prompt_password_blocked, "1"), password.getError().toString());
        assertFalse(password.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsIgnored() throws Exception {
        submit("");
        // One second of fake time passes, yet the button is still enabled and nothing started: an
        // empty submit is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
