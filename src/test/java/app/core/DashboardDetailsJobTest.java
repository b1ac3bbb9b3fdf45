/*
 * Robolectric tests of DashboardDetailsActivity, started with a "strength" extra and, for strength
 * 3, a "reused" extra. The reused test adds three entries, two of them sharing one password. It
 * checks the title count, the row count, the mask toggle on the header's key and the row button
 * that opens an entry. The empty test starts strength 1 on a vault with no entries and looks for
 * the empty message among the window's visible texts.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telteno.key.internal.pojo.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overview's tiles open DashboardDetailsActivity with "strength" (and "reused"). */
@RunWith(RobolectricTestRunner.class)
public class DashboardDetailsJobTest {

    private static DashboardDetailsActivity start(int strength, int reused) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardDetailsActivity.class)
                .putExtra("strength", strength);
        // "reused" is added only for strength 3, so start(1, 0) sends just strength=1 and its
        // second argument is ignored.
        if (strength == 3) intent.putExtra("reused", reused);
        return Robolectric.buildActivity(DashboardDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void reusedGroupKeyIsMaskedUntilToggled() {
        AccountManager manager = EntriesTestVault.open();
        Entry mail = EntriesTestVault.add(manager, "Mail", "ann", "same-Secret-77", "");
        EntriesTestVault.add(manager, "Shop", "ann", "same-Secret-77", "");
        EntriesTestVault.add(manager, "Bank", "ann", "other-Secret-88", "");
        // Mail and Shop share "same-Secret-77", while Bank's password differs.
        DashboardDetailsActivity activity = start(3, 1);
        // The title is the reused-title string followed by " (1)", so with reused=1 the expected
        // text is that title plus a space and "(1)".
        assertEquals(activity.getString(R.string.dashboard_reused_title) + " (1)", activity.getSupportActionBar().getTitle());

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.dashboard_list)).getAdapter();
        // Three rows: position 0 is a header that holds the masked key, and the next positions are
        // entry rows, with Mail's row at 1.
        assertEquals(3, adapter.getCount());
        View header = adapter.getView(0, null, null);
        MaskedTextView key = header.findViewById(R.id.dashboard_key);
        // The key shows eight dots while masked. Each toggle click flips between the dots and the
        // real password, so two clicks bring the dots back.
        assertEquals("........", key.holder.editText.getText().toString());
        header.findViewById(R.id.dashboard_key_toggle).performClick();
        assertEquals("same-Secret-77", key.holder.editText.getText().toString());
        header.findViewById(R.id.dashboard_key_toggle).performClick();
        assertEquals("........", key.holder.editText.getText().toString());

        // Row 1's detail button starts EntryDetailActivity with the entry's id under "uuid". The
        // check compares that id with Mail's, the first entry added.
        adapter.getView(1, null, null).findViewById(R.id.dashboard_detail_button).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(mail.getId(), details.getStringExtra("uuid"));
    }

    @Test
    public void emptySharedListShowsItsMessage() {
        EntriesTestVault.open();
        DashboardDetailsActivity activity = start(1, 0);
        // With no entries the label is GONE. texts() idles the main looper first, so text posted
        // after setup is also seen.
        assertEquals(View.GONE, activity.findViewById(R.id.dashboard_label).getVisibility());
        assertTrue(EntriesTestVault.texts(activity).contains(activity.getString(R.string.dashboard_shared_empty)));
    }
}
