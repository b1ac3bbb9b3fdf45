/*
 * loadContentViews picks the entry once (looked up in the account's vault, or a new one,
 * optionally prefilled from the autofill bundle), copies its fields into the views and wires the
 * save, delete and icon clicks. The entry object and wasFavorite are the state every later step
 * works on. save copies the views back into the entry, reconciles the favourite mark with
 * ResultReceiver, stores the entry and finishes with the code from savedResultCode, which a
 * subclass may override. The icon editor's result changes style, colour and type in place, then
 * redraws the icon and the credit section.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.telteno.key.autofill.service.model.FilledAutofillField;
import com.telteno.key.internal.pojo.Entry;

import java.util.ArrayList;

/**
 * Creates, edits or deletes one entry of the vault. With "uuid" it edits that entry (an unknown
 * uuid closes the screen); "isfavorite" seeds the favourite box. Without it, it creates an entry
 * of "CardType" 1 (credential) or 2 (credit card). Saving goes through the account's vault
 * (saveEntry) and returns 6000 with "newEntryName" and "isFavorite"; deleting marks the entry
 * deleted, saves it and returns 6000 with "removed". The card icon opens CardIconEditActivity.
 * From an autofill save ("autofill", "package", "autofilldata") the new entry is prefilled.
 */
public class EntryDetailActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult so only the icon editor's answer changes the entry.
     */
    private static final int ICON_REQUEST = 1;

    /**
     * The one entry save, delete and the icon result all modify; loadContentViews sets it before
     * any click handler exists.
     */
    Entry entry;
    /**
     * Favourite state at open, taken from the "isfavorite" extra rather than from the entry; save
     * compares the box against it so ResultReceiver is called only on a change.
     */
    private boolean wasFavorite;
    private EditText service, username, password, url, notes, creditNumber, creditExpiry, creditCvv;
    private CheckBox favorite;
    private ImageView icon;

    @Override
    protected int getContentView() {
        return R.layout.activity_entry_detail;
    }

    @Override
    protected String getUpstreamViewName() {
        return "Entry Detail View";
    }

    @Override
    protected void loadContentViews() {
        Intent intent = getIntent();
        String uuid = intent.getStringExtra("uuid");
        if (uuid != null) {
            entry = AccountManager.getInstance().vault.findEntry(uuid);
            // Returning right after finish matters: the binding below would otherwise call getters
            // on a null entry.
            if (entry == null) {
                finish();
                return;
            }
        } else {
            entry = new Entry();
            // A missing "CardType" extra gives 1, so the credit section stays hidden.
            entry.setCardType(intent.getIntExtra("CardType", 1));
            if (intent.getBooleanExtra("autofill", false)) {
                prefill(intent);
            }
        }
        setTitle(R.string.entry_detail_title);
        icon = findViewById(R.id.entry_icon);
        service = findViewById(R.id.entry_service);
        username = findViewById(R.id.entry_username);
        password = findViewById(R.id.entry_password);
        url = findViewById(R.id.entry_url);
        notes = findViewById(R.id.entry_notes);
        creditNumber = findViewById(R.id.entry_credit_number);
        creditExpiry = findViewById(R.id.entry_credit_expiry);
        creditCvv = findViewById(R.id.entry_credit_cvv);
        favorite = findViewById(R.id.entry_favorite);

        service.setText(entry.getService());
        username.setText(entry.getUsername());
        password.setText(entry.getPassword());
        url.setText(entry.getUrl());
        notes.setText(entry.getNotes());
        creditNumber.setText(entry.getCreditNumber());
        creditExpiry.setText(entry.getCreditExpiry());
        creditCvv.setText(entry.getCreditCvv());
        wasFavorite = intent.getBooleanExtra("isfavorite", false);
        favorite.setChecked(wasFavorite);
        showType();
        showIcon();

        View delete = findViewById(R.id.entry_delete);
        // A new entry has nothing to delete or favourite yet, so both controls are hidden.
        if (uuid == null) {
            delete.setVisibility(View.GONE);
            favorite.setVisibility(View.GONE);
        }
        delete.setOnClickListener(v -> delete());
        findViewById(R.id.entry_save).setOnClickListener(v -> save());
        icon.setOnClickListener(v -> {
            Intent iconIntent = new Intent(this, CardIconEditActivity.class);
            iconIntent.putExtra("style", entry.getStyle());
            iconIntent.putExtra("color", entry.getColor());
            // The title is the service text as currently typed, not the saved value.
            iconIntent.putExtra("title", service.getText().toString());
            startActivityForResult(iconIntent, ICON_REQUEST);
        });
    }

    /** A new entry from an autofill save: the app's package as service, the filled username and password. */
    private void prefill(Intent intent) {
        entry.setService(intent.getStringExtra("package"));
        Bundle bundle = intent.getBundleExtra("autofilldata");
        if (bundle == null) {
            return;
        }
        // Without the app's class loader the bundle cannot rebuild FilledAutofillField objects
        // from the parcel.
        bundle.setClassLoader(getClassLoader());
        ArrayList<FilledAutofillField> fields = bundle.getParcelableArrayList("autofilldata");
        // A missing list counts as empty and other field types are skipped; with two username
        // fields the later one wins.
        for (FilledAutofillField field : fields == null ? new ArrayList<FilledAutofillField>() : fields) {
            if (field.getFieldTypeName().equals("password")) {
                entry.setPassword(field.getTextValue());
            } else if (field.getFieldTypeName().equals("username")) {
                entry.setUsername(field.getTextValue());
            }
        }
    }

    private void showType() {
        findViewById(R.id.entry_credit_layout).setVisibility(entry.getCardType() == 2 ? View.VISIBLE : View.GONE);
    }

    private void showIcon() {
        // Drawn from the live service text, so the icon title follows what the user has typed.
        icon.setImageDrawable(new IconFactory(this).create(entry.getStyle(), entry.getColor(), service.getText().toString()).drawable);
    }

    /** The result code of a save: 6000 here, 5000 for EntryEditActivity. */
    int savedResultCode() {
        return 6000;
    }

    void save() {
        entry.setService(service.getText().toString());
        entry.setUsername(username.getText().toString());
        entry.setPassword(password.getText().toString());
        entry.setUrl(url.getText().toString());
        entry.setNotes(notes.getText().toString());
        // For a type 1 entry the credit setters are skipped, so any credit values already on the
        // entry are kept unchanged.
        if (entry.getCardType() == 2) {
            entry.setCreditNumber(creditNumber.getText().toString());
            entry.setCreditExpiry(creditExpiry.getText().toString());
            entry.setCreditCvv(creditCvv.getText().toString());
        }
        boolean isFavorite = favorite.isChecked();
        // Example: box checked, wasFavorite false; if addFavorite returns null, the favourite time
        // is not set and the result reports isFavorite false.
        if (isFavorite && !wasFavorite) {
            if (ResultReceiver.addFavorite(entry.getId()) != null) {
                // Favourite time is stored in seconds since the epoch.
                entry.setFavorite(System.currentTimeMillis() / 1000L);
            } else {
                isFavorite = false;
            }
        } else if (!isFavorite && wasFavorite) {
            ResultReceiver.removeFavorite(entry.getId());
            entry.setFavorite(0);
        }
        AccountManager.getInstance().vault.saveEntry(entry, true, false);
        Intent data = new Intent();
        data.putExtra("newEntryName", entry.getService());
        data.putExtra("isFavorite", isFavorite);
        setResult(savedResultCode(), data);
        finish();
    }

    private void delete() {
        // The entry is flagged and saved rather than removed; EntryStore.update then leaves it out
        // of every list.
        entry.setDeleted(true);
        if (wasFavorite) {
            ResultReceiver.removeFavorite(entry.getId());
        }
        AccountManager.getInstance().vault.saveEntry(entry, true, false);
        // Delete always answers 6000 regardless of savedResultCode.
        setResult(6000, new Intent().putExtra("removed", true));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ICON_REQUEST && resultCode == RESULT_OK && data != null) {
            entry.setStyle(data.getStringExtra("style"));
            entry.setColor(data.getStringExtra("color"));
            // A url the user already typed is never overwritten by the editor's suggestion.
            if (url.getText().length() == 0) {
                url.setText(data.getStringExtra("url"));
            }
            // A missing "type" keeps the current card type; showType and showIcon then refresh the
            // screen.
            entry.setCardType(data.getIntExtra("type", entry.getCardType()));
            showType();
            showIcon();
        }
    }
}
