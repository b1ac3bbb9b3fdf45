/*
 * Opens CardViewActivity on an entry added through EntriesTestVault and works its views and menu:
 * revealing the password, copying the username, toggling the favourite, the details screen, help
 * and an empty url. Favourite changes are checked in the vault only after a pause, and the details
 * result is fed back by hand before the next resume.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteno.key.internal.pojo.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The card list opens CardViewActivity with the entry's uuid. */
@RunWith(RobolectricTestRunner.class)
public class CardViewJobTest {

    /**
     * setup runs create, start and resume; the extras carry the entry id and a shared element name
     * under the key "transionname" as it stands.
     */
    private ActivityController<CardViewActivity> start(Entry entry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardViewActivity.class);
        intent.putExtra("uuid", entry.getId());
        intent.putExtra("transionname", "share0");
        return Robolectric.buildActivity(CardViewActivity.class, intent).setup();
    }

    @Test
    public void revealCopyAndFavourite() {
        AccountManager manager = EntriesTestVault.open();
        Entry entry = EntriesTestVault.add(manager, "Mail", "ann", "Tr0ub4dor&3x!q", "example.com");
        ActivityController<CardViewActivity> controller = start(entry);
        CardViewActivity activity = controller.get();
        assertTrue(EntriesTestVault.texts(activity).contains("Mail"));

        // Revealing shows PasswordFragment, which lists one item per character: "Tr0ub4dor&3x!q"
        // has 14.
        activity.findViewById(R.id.card_password_icon).performClick();
        EntriesTestVault.texts(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        RecyclerView characters = (RecyclerView) ((PasswordFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getView();
        assertEquals(14, characters.getAdapter().getItemCount());

        // Tapping the username puts "ann" on the clipboard and shows the copy_username text.
        activity.findViewById(R.id.card_usr).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(EntriesTestVault.texts(activity).contains(activity.getString(R.string.copy_username)));

        // The mark shows in ResultReceiver at once; the test reads the stored favorite only after
        // pause.
        shadowOf(activity).clickMenuItem(R.id.card_menu_favorite);
        assertTrue(ResultReceiver.isFavorite(entry.getId()));
        controller.pause();
        assertNotEquals(0, manager.vault.findEntry(entry.getId()).getFavorite());
        // unmarked on the next visit: that is stored too
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.card_menu_favorite);
        controller.pause();
        assertEquals(0, manager.vault.findEntry(entry.getId()).getFavorite());

        // marked again, then unmarked on the details screen: it stays unmarked
        controller.resume();
        // Marked, then the details screen opens with the same uuid; unchecking there and saving
        // returns a result.
        shadowOf(activity).clickMenuItem(R.id.card_menu_favorite);
        shadowOf(activity).clickMenuItem(R.id.card_menu_details);
        controller.pause();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(entry.getId(), details.getStringExtra("uuid"));
        EntryDetailActivity detail = Robolectric.buildActivity(EntryDetailActivity.class, details).setup().get();
        ((CheckBox) detail.findViewById(R.id.entry_favorite)).setChecked(false);
        detail.findViewById(R.id.entry_save).performClick();
        // The details result is delivered to the card screen by hand, as Robolectric does not pass
        // it between the two activities.
        shadowOf(activity).receiveResult(details, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The following resume and pause must not write back the mark made before details.
        controller.resume().pause();
        assertEquals(0, manager.vault.findEntry(entry.getId()).getFavorite());
        // Help is expected to open the topic_entry_creation topic.
        shadowOf(activity).clickMenuItem(R.id.card_menu_help);
        assertEquals(R.id.topic_entry_creation, shadowOf(activity).getNextStartedActivity().getIntExtra("topic", 0));
    }

    @Test
    public void emptyUrlAsksForAValidAddress() {
        AccountManager manager = EntriesTestVault.open();
        // An entry with an empty url and the one-character password "x".
        CardViewActivity activity = start(EntriesTestVault.add(manager, "Bank", "bob", "x", "")).get();
        // openUrl on an empty url shows bb_valid_url; the strength line for "x" is expected to
        // read strength_weak.
        activity.openUrl(activity.findViewById(R.id.card_url));
        assertTrue(EntriesTestVault.texts(activity).contains(activity.getString(R.string.bb_valid_url)));
        assertEquals(activity.getString(R.string.strength_weak), ((TextView) activity.findViewById(R.id.strengthText)).getText().toString());
    }
}
