/*
 * Robolectric tests of the entry screens. createEditDelete goes through one entry's life in order:
 * create it with a card type, reopen it by "uuid" to edit it, then open its details to delete it.
 * Each step waits for the vault or the stored "records" before the next screen loads. The other
 * tests cover an unknown uuid, which closes the screen, and an autofill launch that fills a new
 * entry's fields from the intent's extras.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.telteno.key.autofill.service.model.FilledAutofillField;
import com.telteno.key.internal.pojo.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The card-type dialog creates, the card view's edit and details menus edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobTest {

    private static Intent intent(Class<?> screen) {
        // The intent is explicit, against the application context. Callers chain their extras onto
        // it.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void createEditDelete() {
        AccountManager manager = EntriesTestVault.open();
        EntryDetailActivity create = Robolectric.buildActivity(EntryDetailActivity.class,
                intent(EntryDetailActivity.class).putExtra("CardType", 2)).setup().get();
        ((EditText) create.findViewById(R.id.entry_service)).setText("Visa");
        ((EditText) create.findViewById(R.id.entry_credit_number)).setText("4111111111111111");
        create.findViewById(R.id.entry_save).performClick();
        ShadowActivity shadow = shadowOf(create);
        // Saving from the create form sets result code 6000 and puts the typed service under
        // "newEntryName".
        assertEquals(6000, shadow.getResultCode());
        assertEquals("Visa", shadow.getResultIntent().getStringExtra("newEntryName"));
        // The entry reaches the vault in the background, so the size must be awaited rather than
        // read at once.
        EntriesTestVault.waitFor(() -> manager.vault.entries.size() == 1);
        Entry entry = manager.vault.entries.get(0);
        assertEquals(2, entry.getCardType());
        assertEquals("4111111111111111", entry.getCreditNumber());
        assertEquals(1, EntryStore.all.size());
        // Waiting until the stored "records" holds the new id means the edit screen, which loads
        // by "uuid", finds a saved entry.
        EntriesTestVault.waitFor(() -> Prefs.getString("records").contains(entry.getId()));

        EntryEditActivity edit = Robolectric.buildActivity(EntryEditActivity.class,
                intent(EntryEditActivity.class).putExtra("uuid", entry.getId())).setup().get();
        ((EditText) edit.findViewById(R.id.entry_username)).setText("Ann Smith");
        edit.findViewById(R.id.entry_save).performClick();
        // The edit screen returns 5000, not create's 6000, and changes the vault's entry in place
        // under the same id.
        assertEquals(5000, shadowOf(edit).getResultCode());
        assertEquals("Ann Smith", manager.vault.findEntry(entry.getId()).getUsername());

        EntryDetailActivity details = Robolectric.buildActivity(EntryDetailActivity.class,
                intent(EntryDetailActivity.class).putExtra("uuid", entry.getId()).putExtra("isfavorite", false)).setup().get();
        // Delete marks the entry: findEntry still returns it, now with isDeleted true, and the
        // result intent carries "removed" true.
        details.findViewById(R.id.entry_delete).performClick();
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("removed", false));
        assertTrue(manager.vault.findEntry(entry.getId()).isDeleted());
    }

    @Test
    public void unknownUuidClosesTheScreen() {
        EntriesTestVault.open();
        EntryDetailActivity details = Robolectric.buildActivity(EntryDetailActivity.class,
                intent(EntryDetailActivity.class).putExtra("uuid", "no-such-entry")).setup().get();
        // For an id the vault lacks, the activity finishes during setup instead of showing an
        // empty form.
        assertTrue(details.isFinishing());
    }

    @Test
    public void autofillSavePrefillsANewEntry() {
        EntriesTestVault.open();
        ArrayList<FilledAutofillField> fields = new ArrayList<>();
        fields.add(new FilledAutofillField("username", "ann"));
        fields.add(new FilledAutofillField("password", "pw-123"));
        Bundle data = new Bundle();
        // The field list goes into a Bundle under "autofilldata", and that Bundle goes into the
        // intent under the same key.
        data.putParcelableArrayList("autofilldata", fields);
        EntryDetailActivity details = Robolectric.buildActivity(EntryDetailActivity.class, intent(EntryDetailActivity.class)
                .putExtra("autofill", true).putExtra("package", "com.example.mail").putExtra("autofilldata", data)).setup().get();
        // With "autofill" true, the service field takes the "package" extra and the username and
        // password come from the matching fields.
        assertEquals("com.example.mail", ((EditText) details.findViewById(R.id.entry_service)).getText().toString());
        assertEquals("ann", ((EditText) details.findViewById(R.id.entry_username)).getText().toString());
        assertEquals("pw-123", ((EditText) details.findViewById(R.id.entry_password)).getText().toString());
    }
}
