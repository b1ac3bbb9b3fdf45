package app.core;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.telteno.key.internal.pojo.Entry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Imports a file picked through the system's document picker: a JSON array of entries as Gson
 * writes Entry. They join the open vault through VaultSync.mergeEntries; its Done event saves the
 * vault and returns RESULT_OK, the one result NonPremiumSubscriptionActivity reads. The picker
 * grants access to the picked file, so no storage permission is asked. A file that cannot be read
 * or parsed shows the error snackbar and sets no result.
 */
public class ImportActivity extends BaseActivity {
    private final int pickFile = 1;

    @Override
    protected int getContentView() {
        return R.layout.activity_import;
    }

    @Override
    protected void loadContentViews() {
        getSupportActionBar().setTitle(R.string.import_title);
        findViewById(R.id.import_file_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, pickFile);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the picker returns without data and changes nothing.
        if (requestCode != pickFile || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Entry> imported;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            imported = new ArrayList<>(Arrays.asList(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Entry[].class)));
        } catch (IOException | RuntimeException e) {
            showErrorSnackbar(findViewById(R.id.activity_import_parent), getString(R.string.import_error_failed), 3000);
            return;
        }
        AccountManager.getInstance().vault.mergeEntries(imported, new ArrayList<Entry>());
    }

    /** The imported entries are in the vault: it is saved ("records") and the screen closes. */
    @Subscribe
    public void onMerged(BusEvents.Done event) {
        AccountManager.getInstance().vault.saveVault(false, event.merged);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected String getUpstreamViewName() {
        return "Import View";
    }
}
