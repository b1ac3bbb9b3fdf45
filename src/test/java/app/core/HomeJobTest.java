/*
 * Robolectric tests of which layout HomeActivity's NewUserFragment shows. home() puts a single
 * ticket with the given product into a fresh vault before the activity is built, or adds no ticket
 * for null. Both cases expect NewUserFragment in the container. With no ticket the default layout
 * and its find-devices button show, and the button opens FindDevicesActivity. A "key.license"
 * ticket switches to the referral layout and its own button.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telteno.key.internal.pojo.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home shows NewUserFragment, its layout chosen by the stored ticket's product. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private HomeActivity home(String product) {
        Prefs.init(RuntimeEnvironment.getApplication());
        if (product != null) {
            Ticket ticket = new Ticket();
            ticket.setProduct(product);
            // A new VaultSync replaces the account's vault, so its ticket list holds only this
            // ticket.
            AccountManager.getInstance().vault = new VaultSync();
            AccountManager.getInstance().vault.tickets.add(ticket);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The fragment is the same for every product; only the layouts inside it change.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof NewUserFragment);
        return home;
    }

    @Test
    public void withoutTicketShowsDefaultLayout() {
        HomeActivity home = home(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_default).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_referral).getVisibility());
        home.findViewById(R.id.btn_find_devices).performClick();
        // The default layout's button starts FindDevicesActivity.
        assertEquals(FindDevicesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void operatorLicenceShowsReferralLayout() {
        // With a "key.license" ticket, the default layout and its button are GONE, while the
        // referral layout and its own find-devices button are VISIBLE.
        HomeActivity home = home("key.license");
        assertEquals(View.GONE, home.findViewById(R.id.layout_default).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_referral).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_find_devices_referral).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_find_devices).getVisibility());
    }
}
