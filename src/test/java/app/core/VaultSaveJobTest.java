/*
 * Tests that VaultSync stores entries encrypted in the "records" preference and that
 * AccountManager opens them only with the right password. setUp registers the test on the shared
 * bus, and its @Subscribe methods collect SessionEvent, FaultyPasswordEvent, Done and
 * DecryptFailureEvent into events. got searches that list by type, and await polls for background
 * work. The tests cover saving 250 entries, unlocking with a stale password, and merging an import
 * that holds ten favourites.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.pojo.Blob;
import com.telteno.key.internal.pojo.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** VaultSync saves entries into "records"; login opens them with the right password only. */
@RunWith(RobolectricTestRunner.class)
public class VaultSaveJobTest {
    /**
     * Filled by the bus callbacks and read by got; cleared before any phase whose events must be
     * told apart from earlier ones.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(SessionEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(FaultyPasswordEvent e) {
        events.add(e);
    }

    @Subscribe
    public void on(BusEvents.Done e) {
        events.add(e);
    }

    @Before
    public void setUp() throws InterruptedException {
        // Pending tasks from earlier tests are drained first so their events do not land in this
        // test's list.
        AppStartJobTest.awaitQueuedTasks();
        Prefs.init(RuntimeEnvironment.getApplication());
        BusProvider.getInstance().register(this);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 30 seconds, idling the main looper every 5 ms so events posted to it are
        // delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * True if any collected event is an instance of type, subclasses included.
     */
    private boolean got(Class<?> type) {
        for (Object e : events) {
            if (type.isInstance(e)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void savedEntriesGoToRecordsAndOpenOnlyWithTheRightPassword() throws Exception {
        AccountManager accounts = AccountManager.getInstance();
        accounts.login("master-1"); // no vault stored yet: created under this password
        // Both checks are needed, since the session event alone does not show that the new vault
        // has been written.
        await(() -> got(SessionEvent.class) && !Prefs.getString("records").isEmpty());

        VaultSync vault = accounts.vault;
        // 250 entries exceed the 200-entry chunk, so the save spans more than one chunk.
        for (int i = 0; i < 250; i++) { // more than one chunk of 200
            Entry entry = new Entry();
            entry.setService("service " + i);
            entry.setPassword("pw" + i);
            vault.saveEntry(entry, false, false);
        }
        await(() -> vault.entries.size() == 250);
        vault.saveVault(false, false);
        await(() -> new Gson().fromJson(Prefs.getString("records"), Blob.class).getData().size() == 250);
        // Plaintext service names must not appear in the stored records.
        assertFalse(Prefs.getString("records").contains("service 1"));

        events.clear();
        accounts.login("wrong");
        await(() -> got(FaultyPasswordEvent.class));
        // A wrong password must fail without also starting a session.
        assertFalse(got(SessionEvent.class));

        accounts.login("master-1");
        await(() -> got(SessionEvent.class));
        assertEquals(250, accounts.getEntryCount());
        // Entry 7's id is looked up in the newly decrypted vault, which checks that ids survive
        // the round trip.
        assertTrue(accounts.vault.findEntry(vault.entries.get(7).getId()).getService().startsWith("service "));
    }

    @Subscribe
    public void on(BusEvents.DecryptFailureEvent e) {
        events.add(e);
    }

    @Test
    public void unlockWithAStoredPasswordThatNoLongerFitsReportsFailDecript() throws Exception {
        AccountManager accounts = AccountManager.getInstance();
        accounts.login("master-2");
        await(() -> !Prefs.getString("records").isEmpty());

        // "master-old" never encrypted this vault, so decryption fails with the reason checked
        // below.
        accounts.unlock("master-old");
        await(() -> got(BusEvents.DecryptFailureEvent.class));
        for (Object e : events) {
            if (e instanceof BusEvents.DecryptFailureEvent) {
                assertEquals("FAIL_DECRIPT", ((BusEvents.DecryptFailureEvent) e).reason);
            }
        }
    }

    @Test
    public void mergedImportKeepsAtMostEightFavourites() throws Exception {
        AccountManager accounts = AccountManager.getInstance();
        accounts.login("master-3");
        await(() -> got(SessionEvent.class));
        // Resetting favourites keeps ids from earlier tests from counting toward the limit.
        ResultReceiver.favorites = new ArrayList<>();
        ArrayList<Entry> imported = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            Entry entry = new Entry();
            entry.setService("import " + i);
            // Favourite values run from 1 to 10; with eight kept, the two lowest (1 and 2) lose
            // their flag.
            entry.setFavorite(i);
            imported.add(entry);
        }

        accounts.vault.mergeEntries(new ArrayList<>(imported), new ArrayList<Entry>());
        await(() -> got(BusEvents.Done.class));

        assertEquals(10, accounts.vault.entries.size());
        assertEquals(8, ResultReceiver.favorites.size());
        // The stored list is comma-separated with one id per favourite, so eight ids split into
        // eight parts.
        assertEquals(8, Prefs.getString("favorites").split(",").length);
        assertEquals(0, imported.get(0).getFavorite()); // the two lowest lose their flag
        assertEquals(0, imported.get(1).getFavorite());
        assertTrue(ResultReceiver.isFavorite(imported.get(9).getId()));
    }
}
