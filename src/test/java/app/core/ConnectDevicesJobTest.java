/*
 * Robolectric tests of the two states of ConnectDevicesNonPremiumScreen, each run on a vault that
 * EntriesTestVault.open() has unlocked. The test with a ticket adds it to the vault before
 * start(). It expects the plan text and the uninstall view, with the promotion hidden, and a value
 * stored under "license_term_version". The test with no ticket expects the reverse views and a
 * stored promotion time above zero.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telteno.key.internal.pojo.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NewUserFragment's connect button opens ConnectDevicesNonPremiumScreen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDevicesJobTest {

    private static ConnectDevicesNonPremiumScreen start() {
        // The intent names the screen explicitly against the application context and carries no
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectDevicesNonPremiumScreen.class);
        // setup() runs create, start, postCreate, resume and visible, so the returned screen's
        // views are already filled for the assertions.
        return Robolectric.buildActivity(ConnectDevicesNonPremiumScreen.class, intent).setup().get();
    }

    @Test
    public void activeAccountShowsPlanTextsAndStoresTermVersion() {
        AccountManager manager = EntriesTestVault.open();
        Ticket ticket = new Ticket();
        ticket.setSubscriptionLength("-1");
        // The ticket must be in the vault's list before start(), because the views are read right
        // after setup() with nothing run in between.
        manager.vault.tickets.add(ticket);
        ConnectDevicesNonPremiumScreen screen = start();
        TextView plan = screen.findViewById(R.id.connect_devices_plan);
        assertEquals(View.VISIBLE, plan.getVisibility());
        assertTrue(plan.getText().toString().contains("my plan"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_devices_uninstall).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.connect_devices_promotion).getVisibility());
        assertEquals("4.9.10.4", Prefs.getString("license_term_version"));
    }

    @Test
    public void withoutLicenceThePromotionShowsWithinItsPeriod() {
        EntriesTestVault.open();
        ConnectDevicesNonPremiumScreen screen = start();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connect_devices_promotion).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.connect_devices_plan).getVisibility());
        // Showing the promotion stores a time under this key, so the read must be above zero; an
        // absent or zero value fails the test.
        assertTrue(Prefs.getLong("promotion notification shown") > 0);
    }
}
