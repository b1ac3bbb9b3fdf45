/*
 * Tests NonPremiumSubscriptionActivity's home button and its import path. The import button starts
 * ImportActivity for a result. pick builds that activity from the captured intent, clicks its file
 * button, writes JSON to a temp file and delivers the file as the ACTION_OPEN_DOCUMENT result. On
 * success the importer finishes and its result code is handed back by hand; the subscription
 * screen then finishes, and the entries reach "records" and reappear, favourites included, after a
 * new login. Input that is not JSON leaves the importer open with RESULT_CANCELED and an error
 * snackbar.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.telteno.key.internal.pojo.Blob;
import com.telteno.key.internal.pojo.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** The non-premium screen's import takes a picked JSON file of entries into the vault and closes; home opens HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

    /** ImportActivity started as the subscription screen starts it, handed the picker's result for a file holding json. */
    private static ImportActivity pick(ShadowActivity.IntentForResult importing, String json) throws Exception {
        // Building from the captured intent reproduces the extras the subscription screen passed.
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, importing.intent).setup().get();
        screen.findViewById(R.id.import_file_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A real temp file gives a file Uri that the importer can open and read.
        File file = File.createTempFile("import", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return screen;
    }

    @Test
    public void importedEntriesAreStoredAndTheScreenCloses() throws Exception {
        AccountManager manager = EntriesTestVault.open();
        NonPremiumSubscriptionActivity screen = Robolectric.buildActivity(NonPremiumSubscriptionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.btn_go_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        screen.findViewById(R.id.btn_import).performClick();
        ShadowActivity.IntentForResult importing = shadow.getNextStartedActivityForResult();

        ImportActivity importer = pick(importing, "[{\"service\":\"mail\",\"password\":\"pw1\"},"
                + "{\"service\":\"bank\",\"password\":\"pw2\",\"favorite\":1}]");
        EntriesTestVault.waitFor(importer::isFinishing);
        // Robolectric does not pass results between activities on its own, so the importer's
        // result code is delivered here.
        shadow.receiveResult(importing.intent, shadowOf(importer).getResultCode(), null);
        assertTrue(screen.isFinishing());

        // The import saves asynchronously; waiting until the stored blob holds two records avoids
        // logging in before the write.
        EntriesTestVault.waitFor(() -> new Gson().fromJson(Prefs.getString("records"), Blob.class).getData().size() == 2);
        VaultSync before = manager.vault;
        // The login replaces manager.vault with one decrypted from storage, so waiting for a new
        // instance shows the entries were saved and not just kept in memory.
        manager.login("Correct-Horse-9");
        EntriesTestVault.waitFor(() -> manager.vault != before);
        String services = "";
        for (Entry entry : manager.vault.entries) {
            // A star marks favourites, giving for example "mail bank* " for the two imported
            // entries.
            services += entry.getService() + (ResultReceiver.isFavorite(entry.getId()) ? "*" : "") + " ";
        }
        assertTrue(services, services.contains("mail ") && services.contains("bank* "));
    }

    @Test
    public void aFileThatIsNotJsonShowsTheSnackbarAndSetsNoResult() throws Exception {
        NonPremiumSubscriptionActivity screen = Robolectric.buildActivity(NonPremiumSubscriptionActivity.class).setup().get();
        screen.findViewById(R.id.btn_import).performClick();
        ImportActivity importer = pick(shadowOf(screen).getNextStartedActivityForResult(), "not json");
        assertTrue(EntriesTestVault.texts(importer).contains(importer.getString(R.string.import_error_failed)));
        assertFalse(importer.isFinishing());
        // With no result set, the default code RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
    }
}
