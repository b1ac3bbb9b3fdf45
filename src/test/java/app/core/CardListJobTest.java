/*
 * Fills a vault with five entries, starts MainActivity and checks the entry list fragment's
 * adapter: its order, search, a tap and the add flow. The vault must be set on AccountManager
 * before the activity is built.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telteno.key.internal.pojo.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The card list tab: sorted ignoring case, duplicates suffixed, search, a tap opens the card; its add button. */
@RunWith(RobolectricTestRunner.class)
public class CardListJobTest {
    @Test
    public void listsSortsSearchesAndOpensACard() {
        Prefs.init(RuntimeEnvironment.getApplication());
        // Points the server base url at a local port, so no server call leaves the machine.
        Prefs.putString("server_url", "http://127.0.0.1:1/");
        VaultSync vault = new VaultSync();
        // Expected order: "Alpha", "beta", "Mail" ignores case; plain string order would put
        // "beta" after "Mail".
        vault.entries.add(MainScreenJobTest.entry("m1", "Mail", "a"));
        vault.entries.add(MainScreenJobTest.entry("b1", "beta", "b"));
        vault.entries.add(MainScreenJobTest.entry("a1", "Alpha", "c"));
        // A second "Mail" entry, expected to show as "Mail 2"; its notes are what the search below
        // matches.
        Entry work = MainScreenJobTest.entry("m2", "Mail", "d");
        work.setNotes("Work account");
        vault.entries.add(work);
        // A deleted entry, expected to be left out of the list.
        Entry gone = MainScreenJobTest.entry("g1", "Gone", "e");
        gone.setDeleted(true);
        vault.entries.add(gone);
        AccountManager.getInstance().vault = vault;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // list stays null if no EntryListFragment is attached, and the next line then throws.
        EntryListFragment list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EntryListFragment) list = (EntryListFragment) f;
        }
        RecyclerView rv = list.recyclerView;
        EntryListFragment.EntryAdapter adapter = (EntryListFragment.EntryAdapter) rv.getAdapter();
        assertEquals(Arrays.asList("Alpha", "beta", "Mail", "Mail 2"), adapter.visibleKeys);

        // The options menu is built into a standalone MenuBuilder so its SearchView can be reached
        // directly.
        MenuBuilder menu = new MenuBuilder(main);
        list.onCreateOptionsMenu(menu, main.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // setQuery with false changes the query without submitting it; "work" matches the notes
        // "Work account" of "Mail 2" only.
        search.setQuery("work", false);
        assertEquals(Arrays.asList("Mail 2"), adapter.visibleKeys);
        search.setQuery("", false);
        // Clearing the query shows all four live entries again.
        assertEquals(4, adapter.getItemCount());

        // Lays the list out at 480 by 800 so child 0, "Alpha" with id "a1", exists to be tapped.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).performClick();
        // Runs click work posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CardViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a1", started.getStringExtra("uuid"));

        list.onOptionsItemSelected(menu.findItem(R.id.action_settings)); // the add button: card type dialog
        // The credit card choice in the type dialog is expected to open the editor with CardType
        // 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.creditcard_panel).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(2, create.getIntExtra("CardType", 0));
    }
}
