/*
 * Robolectric tests of MainActivity against a StubServer, whose URL setUp() stores in Prefs, with
 * analytics on so recorded events can be checked. Most tests set AccountManager's token and vault
 * directly to enter the loaded path. Others pass "isloaded" false and a "masterpassword" to enter
 * the path that unlocks the stored vault. The static await() pumps the main looper in 50 ms steps
 * of fake time; syncDialog() builds on it, and hasText() is the text check that some of its
 * conditions use. tearDown() stops the server after each test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.mainscreens.ActivityMain;
import com.telteno.key.internal.pojo.Entry;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen after login (tabs, licence header, EULA terms dialog, vault sync), its unloaded path and a dead server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {
    /**
     * A new StubServer is started for each test in setUp() and stopped in tearDown().
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Prefs.init(RuntimeEnvironment.getApplication());
        server = new StubServer().start();
        Prefs.putString("server_url", server.url());
        // The App's InitTask switches analytics by this preference, so it must be true for
        // Analytics.setEnabled(true) to stay in effect.
        Prefs.putBoolean("sendStats", true); // App's InitTask switches analytics by it
        Analytics.setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * This follows LoginJobTest.await but caps at 30 s and moves the fake clock 50 ms per round;
     * fail() ends the test on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static Entry entry(String id, String service, String password) {
        // Only id, service and password are set; every other field keeps the Entry default.
        Entry e = new Entry();
        e.setId(id);
        e.setService(service);
        e.setPassword(password);
        return e;
    }

    static String text(MainActivity a, int id) {
        // The cast fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void afterLoginShowsTabsDemoLicenceAndTheNewTerms() throws Exception {
        // The stub offers EULA version "7", so a terms dialog appears, and its ok click logs an
        // event carrying that version.
        server.setEulaVersion("7");
        // With token "t1", the sync uploads this exact stored blob, and server.blob("t1") later
        // returns it.
        Prefs.putString("records", "{\"v\":\"0\"}");
        AccountManager.getInstance().token = "t1";
        AccountManager.getInstance().vault = new VaultSync();
        AccountManager.getInstance().vault.entries.add(entry("1", "Mail", "x"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SlidingTabStrip tabs = main.findViewById(R.id.tabstrip);
        assertEquals("Overview", ((TextView) tabs.tabContainer.getChildAt(0)).getText().toString());
        // The Cards tab counts the vault's entries: one entry gives "Cards (1)".
        assertEquals("Cards (1)", ((TextView) tabs.tabContainer.getChildAt(1)).getText().toString());
        assertEquals("Tickets", ((TextView) tabs.tabContainer.getChildAt(2)).getText().toString());
        // The vault has no ticket, and the edition label shows the activationPurchase text.
        assertEquals(main.getString(R.string.activationPurchase), text(main, R.id.editionLabel));
        assertEquals(View.GONE, main.findViewById(R.id.menuhelptwitter).getVisibility());

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.findViewById(R.id.okTermsButton).performClick();
        assertTrue(Analytics.events.toString().contains("action license_terms ok_button {\"version\":\"7\"}"));
        await(() -> "{\"v\":\"0\"}".equals(server.blob("t1"))); // the vault sync uploaded the stored blob

        // Because the drawer entry starts its activity after a delay, it is awaited rather than
        // read at once.
        main.findViewById(R.id.nav_redeem_voucher).performClick(); // a drawer entry, started after 200 ms
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(RedeemVoucherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLicenceIsNotTakenAsValid() throws Exception {
        Prefs.putString("records", "{}");
        AccountManager.getInstance().token = "t1";
        AccountManager.getInstance().vault = new VaultSync();
        com.telteno.key.internal.pojo.Ticket ticket = new com.telteno.key.internal.pojo.Ticket();
        // A "key.license" ticket whose licence the stub server refuses.
        ticket.setProduct("key.license");
        ticket.setSubscriptionLength("-1");
        AccountManager.getInstance().vault.tickets.add(ticket);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the upload shows the sync has run before the licence check is given time.
        await(() -> server.blob("t1") != null);
        long end = System.currentTimeMillis() + 2000; // the licence server's 403 has come by then
        await(() -> System.currentTimeMillis() > end);
        // With the licence refused, no analytics event may carry license_type "avenue".
        assertFalse(Analytics.events.toString().contains("\"license_type\":\"avenue\""));
    }

    @Test
    public void otherKeysReachTheSystemAndNoVaultGoesBackToTheSplash() throws Exception {
        Prefs.putString("records", "{}");
        AccountManager.getInstance().vault = new VaultSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A false return from onKeyDown means volume-up is not consumed here and reaches the
        // system.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        AccountManager.getInstance().vault = null;
        // Only create() is run: with no vault the activity finishes in onCreate and then starts
        // ActivityMain.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get(); // it finishes in onCreate
        assertTrue(again.isFinishing());
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedTwitterCallsAreReportedOnTheBus() {
        List<String> errors = new ArrayList<>();
        // Collects each ResultEvent's text. Four failing calls, two with an error status and two
        // with a success but a null body, must give four non-null results.
        Object listener = new Object() {
            @Subscribe
            public void onResult(BusEvents.ResultEvent event) {
                errors.add(event.result);
            }
        };
        // The listener is unregistered right after the calls, so it cannot collect events from
        // other tests.
        BusProvider.getInstance().register(listener);
        ResponseBody empty = ResponseBody.create(MediaType.parse("text/plain"), "");
        new TokenCallback().onResponse(null, Response.error(401, empty));
        new GuestTokenCallback("key").onResponse(null, Response.success(null));
        new TimelineCallback().onResponse(null, Response.error(500, empty));
        new SinceTimelineCallback().onResponse(null, Response.success(null));
        BusProvider.getInstance().unregister(listener);
        assertEquals(4, errors.size());
        assertFalse(errors.contains(null));
    }

    @Test
    public void unloadedPathUnlocksWithTheHandedPasswordThenShowsTheTabs() throws Exception {
        // The password in "masterpassword" must match the vault stored here, since the vault is
        // then cleared and MainActivity has to decrypt "records" itself.
        AccountManager.getInstance().login("master-1"); // stores a vault under this password
        await(() -> !Prefs.getString("records").isEmpty());
        AccountManager.getInstance().vault = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isloaded", false).putExtra("masterpassword", "master-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // While unlocking, the progress bar is VISIBLE and the pager INVISIBLE; afterwards this
        // flips and the vault is set.
        assertEquals(View.VISIBLE, main.findViewById(R.id.syncProgressBar).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainTabPager).getVisibility());

        await(() -> main.findViewById(R.id.mainTabPager).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.syncProgressBar).getVisibility());
        assertNotNull(AccountManager.getInstance().vault);
    }

    @Test
    public void unloadedPathWithoutAStoredVaultGoesBackToLogin() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isloaded", false).putExtra("masterpassword", "master-1");
        // With nothing stored, the unlock fails: the something_went_wrong text shows, the progress
        // bar hides and LoginActivity starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String message = main.getString(R.string.something_went_wrong);
        await(() -> hasText(main.getWindow().getDecorView(), message));
        assertEquals(View.GONE, main.findViewById(R.id.syncProgressBar).getVisibility());
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerGivesTheSyncErrorSnackbarAndNoTerms() throws Exception {
        server.setEulaVersion("7");
        // Port 1 on loopback refuses connections, so the sync fails with the toast_update text and
        // the EULA "7" set on the stub is never fetched.
        Prefs.putString("server_url", "http://127.0.0.1:1/");
        Prefs.putString("records", "{}");
        AccountManager.getInstance().token = "t1";
        AccountManager.getInstance().vault = new VaultSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = main.getString(R.string.toast_update);
        await(() -> hasText(main.getWindow().getDecorView(), message));
        // The failed sync shows no terms dialog, so no dialog exists at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anotherDevicesVaultOnTheServerAsksItsPasswordThenIsMergedAndUploaded() throws Exception {
        AccountManager manager = AccountManager.getInstance();
        manager.login("other-device-2"); // the other device's vault, under its own master password
        await(() -> !Prefs.getString("records").isEmpty()); // its first save is done: no late one refills "records"
        // An entry "b1" is saved into the other device's vault; its "records" are captured as
        // other, then cleared with the vault, so this device starts empty.
        manager.vault.saveEntry(entry("b1", "Bank", "y"), true, false);
        await(() -> Prefs.getString("records").contains("b1"));
        String other = Prefs.getString("records");
        Prefs.putString("records", "");
        manager.vault = null;

        // The "operatorname" extra makes HomeActivity show OperatorLoginFragment.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("operatorname", "telteno");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        OperatorLoginFragment login = (OperatorLoginFragment) home.getSupportFragmentManager().findFragmentByTag(OperatorLoginFragment.TAG);
        String redirect = "http://127.0.0.1/?shared_secret=" + server.issueSharedSecret("telteno");
        // Calling onPageStarted with a redirect that carries the stub's shared secret logs in,
        // which sets manager.token.
        shadowOf(login.webView).getWebViewClient().onPageStarted(login.webView, redirect, null);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        String token = manager.token;
        // The other device's blob is uploaded under the new token, so the server holds a vault
        // sealed with a different password.
        HttpClient.getBackendApi().uploadVault(token, RequestBody.create(MediaType.parse("application/json"), other)).execute();
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((TextView) setup.findViewById(R.id.setup_password)).setText("this-device-1");
        ((TextView) setup.findViewById(R.id.setup_password_repeat)).setText("this-device-1");
        setup.findViewById(R.id.setup_create).performClick();
        // The account is created under "this-device-1". Then "m1" is added straight to the vault
        // before MainActivity syncs.
        await(() -> shadowOf(setup).peekNextStartedActivity() != null && !Prefs.getString("records").isEmpty());
        manager.vault.entries.add(entry("m1", "Mail", "x"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();

        AlertDialog ask = syncDialog(null);
        ((TextView) ask.findViewById(R.id.sync_devices_text_master_password)).setText("wrong");
        ask.findViewById(R.id.sync_devices_button_ok).performClick();
        // A wrong password brings the dialog back, and syncDialog(ask) waits for an instance other
        // than ask.
        AlertDialog again = syncDialog(ask);
        ((TextView) again.findViewById(R.id.sync_devices_text_master_password)).setText("other-device-2");
        again.findViewById(R.id.sync_devices_button_ok).performClick();
        // After the right password the merge is done when the server blob equals the local
        // "records" and holds "m1"; it must also hold "b1".
        await(() -> Prefs.getString("records").equals(server.blob(token)) && server.blob(token).contains("\"m1\""));
        assertTrue(server.blob(token).contains("\"b1\""));
        EntryListFragment list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // If several EntryListFragments exist, the last one in the list is used.
            if (f instanceof EntryListFragment) list = (EntryListFragment) f;
        }
        // The list shows the merged vault's services, Bank then Mail.
        assertEquals(Arrays.asList("Bank", "Mail"), ((EntryListFragment.EntryAdapter) list.recyclerView.getAdapter()).visibleKeys);
    }

    /** The sync-devices dialog shown after the given one. */
    private static AlertDialog syncDialog(AlertDialog before) throws InterruptedException {
        // The wait skips the given dialog and any dialog without the ok button, such as the terms
        // dialog. With null as before, it accepts the first sync dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sync_devices_button_ok) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean hasText(View view, String text) {
        // The walk is depth-first and needs an exact match of the whole text. Unlike
        // EntriesTestVault.texts it does not check visibility.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
