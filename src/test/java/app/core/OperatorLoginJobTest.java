/*
 * Drives the operator login flow end to end under Robolectric against a StubServer that is started
 * for each test and whose URL is stored in Prefs. Each test builds HomeActivity with an operator
 * name and takes the OperatorLoginFragment it shows. It then fakes the loopback redirect by
 * calling the WebView client's onPageStarted directly. Background work is waited for with await,
 * which drains the main looper between checks. The tests then check what comes next: account
 * setup, a retry/cancel dialog, a toast, or no view for an unknown operator.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The operator login's 127.0.0.1 redirect adopts its shared secret on the server, then account setup follows. */
@RunWith(RobolectricTestRunner.class)
public class OperatorLoginJobTest {
    /**
     * A new server for each test; tearDown stops it so its port is released before the next test
     * starts another.
     */
    private StubServer server;
    /**
     * Set by login so tests can inspect the activity and the activities it starts.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        // Prefs must be initialised before the puts below; the "referral_activate" value is what
        // the login URL carries as attribution_id.
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.put("server_url", server.url());
        Prefs.put("referral_activate", "spring");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, idling the main looper each round so callbacks
        // posted from worker threads run before the condition is checked again.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private OperatorLoginFragment login(String operator) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("operatorname", operator);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Null when HomeActivity shows no such fragment; the unknown-operator test relies on
        // getView returning null instead.
        return (OperatorLoginFragment) home.getSupportFragmentManager().findFragmentByTag(OperatorLoginFragment.TAG);
    }

    private void redirect(OperatorLoginFragment login, String query) {
        // The query is appended to a fixed loopback URL, giving the fragment the redirect shape it
        // watches for.
        shadowOf(login.webView).getWebViewClient().onPageStarted(login.webView, "http://127.0.0.1/?" + query, null);
    }

    @Test
    public void adoptedSecretLeadsToAccountSetup() throws Exception {
        OperatorLoginFragment login = login("telteno");
        assertEquals("https://login.telteno.example/?tenant=1001&attribution_id=spring", shadowOf(login.webView).getLastLoadedUrl());
        // The stub server issues this secret for the operator, so adoption succeeds.
        redirect(login, "shared_secret=" + server.issueSharedSecret("telteno") + "&uuid=u1");
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("telteno", Prefs.getString("referral_stored"));
        assertTrue(AccountManager.getInstance().isLoggedIn());
        // Home finishes once account setup has been started.
        assertTrue(home.isFinishing());
        // Account setup creates the vault under the new master password, then opens the main screen.
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class, next).setup().get();
        ((TextView) setup.findViewById(R.id.setup_password)).setText("Correct horse 9");
        ((TextView) setup.findViewById(R.id.setup_password_repeat)).setText("Correct horse 9");
        setup.findViewById(R.id.setup_create).performClick();
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Once the vault is created the account exists, but the session is no longer logged in.
        assertTrue(AccountManager.getInstance().hasAccount() && !AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void refusedSecretOffersRetryAndCancel() throws Exception {
        OperatorLoginFragment login = login("telteno");
        // The stub never issued this secret, so adoption is refused and the code2 message is
        // shown.
        redirect(login, "shared_secret=never-issued");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.adoption_error_code2), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://login.telteno.example/?tenant=1001&attribution_id=spring", shadowOf(login.webView).getLastLoadedUrl());
        redirect(login, "shared_secret=never-issued");
        // Comparing against the first dialog makes the wait end only when the second failure's
        // dialog appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel falls back to NewUserFragment in the home container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof NewUserFragment);
    }

    @Test
    public void errorRedirectToastsAndUnknownOperatorShowsNothing() {
        // An error_code redirect is handled synchronously, so no await is needed before reading
        // the toast.
        redirect(login("telteno"), "error_code=7&error_description=denied");
        assertEquals("Server error: denied", ShadowToast.getTextOfLatestToast());
        assertNull(login("nobody").getView());
    }
}
