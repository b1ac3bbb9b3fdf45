/*
 * Checks the counters on MainActivity's overview tab and the details screen each one opens. Before
 * the activity is built, a vault with three entries is placed directly on the AccountManager
 * singleton, so the counts come from that vault. Two of the entries share the password "abc".
 * Clicking a counter starts DashboardDetailsActivity, and the test reads that activity's
 * "strength" and "reused" extras.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The overview tab's counts open DashboardDetailsActivity with their "strength". */
@RunWith(RobolectricTestRunner.class)
public class OverviewJobTest {
    @Test
    public void countsOpenTheDashboardDetails() {
        Prefs.init(RuntimeEnvironment.getApplication());
        // Port 1 reaches nothing, so any network call fails quickly.
        Prefs.putString("server_url", "http://127.0.0.1:1/");
        VaultSync vault = new VaultSync();
        vault.entries.add(MainScreenJobTest.entry("1", "Mail", "abc"));
        vault.entries.add(MainScreenJobTest.entry("2", "Shop", "abc"));
        vault.entries.add(MainScreenJobTest.entry("3", "Bank", "correct-horse-battery-staple-91"));
        AccountManager.getInstance().vault = vault;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("All cards (3)", ((TextView) main.findViewById(R.id.overview_all)).getText().toString());
        TextView weak = main.findViewById(R.id.overview_weak);
        // Both "abc" entries count as weak and the long passphrase does not, giving 2.
        assertEquals("Weak (2)", weak.getText().toString());
        main.findViewById(R.id.overview_reused).performClick();
        Intent reused = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardDetailsActivity.class.getName(), reused.getComponent().getClassName());
        assertEquals(3, reused.getIntExtra("strength", -1));
        // The two entries that share "abc" make the reused count 2.
        assertEquals(2, reused.getIntExtra("reused", -1));
        weak.performClick();
        // The weak counter passes strength 4, while the reused counter passed 3.
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("strength", -1));
    }
}
