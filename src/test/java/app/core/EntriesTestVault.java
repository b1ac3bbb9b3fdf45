/*
 * Helper that unlocks a vault through AccountManager for the entry screens' tests and waits for
 * its background work by pumping the main looper. open() must run before add(), since add() writes
 * into manager.vault. waitFor() is the polling loop both of them use. texts() and collect()
 * flatten the visible text of a window into one newline-separated string for contains() checks.
 */
package app.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.key.internal.pojo.Entry;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** A vault created and saved through AccountManager for the entry screens' tests. */
final class EntriesTestVault {

    static AccountManager open() {
        Prefs.init(RuntimeEnvironment.getApplication());
        // Login waits until the favorites are non-null, so it does not start while the App's init
        // is still running.
        waitFor(() -> ResultReceiver.favorites != null); // App's InitTask loads them
        AccountManager manager = AccountManager.getInstance();
        manager.login("Correct-Horse-9");
        // Login finishes in the background. Waiting for both the vault and a non-empty "records"
        // means the first save is done before a test changes anything.
        waitFor(() -> manager.vault != null && !Prefs.getString("records").isEmpty());
        return manager;
    }

    static Entry add(AccountManager manager, String service, String username, String password, String url) {
        Entry entry = new Entry();
        entry.setId(UUID.randomUUID().toString());
        entry.setService(service);
        entry.setUsername(username);
        entry.setPassword(password);
        entry.setUrl(url);
        // Both flags false. refresh() then runs at once, and the same Entry object is returned, so
        // callers can compare its random id.
        manager.vault.saveEntry(entry, false, false);
        manager.refresh();
        return entry;
    }

    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so one that is already true returns without
        // idling. There are at most 3000 rounds of idle plus a 10 ms sleep, about 30 s of wall
        // time.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of going on
                // with the wait cut short.
                throw new AssertionError(e);
            }
        }
        // After the rounds run out, a condition that is still false fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** Every visible text on the activity's window (snackbars included). */
    static String texts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text in its
        // children is never collected even if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is followed by '\n', so a message matches as a substring even when other
            // texts sit around it.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
