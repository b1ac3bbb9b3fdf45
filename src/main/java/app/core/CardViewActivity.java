/*
 * Shows one stored vault entry, looked up by the "uuid" intent extra, with masked secret fields
 * that can be revealed, values that can be copied to the clipboard, a URL that can be opened, a
 * favorite toggle, and menu links to edit, details and help screens. loadContentViews binds the
 * views and click handlers, then calls loadEntry. loadEntry fetches the entry from
 * AccountManager's vault, picks the password layout or the type-2 card layout, and shows or hides
 * each row. Favorite state is held in isFavorite and favoriteTimestamp: the menu flips isFavorite
 * through ResultReceiver, and onPause writes any difference into the entry and saves it. Results
 * from the edit or details screens either reload the entry or close the activity when the entry
 * was removed.
 */
package app.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteno.key.internal.pojo.Entry;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

public class CardViewActivity extends BaseActivity
{
    private TextView serviceNameText;
    private TextView usernameText;
    private TextView urlText;
    private TextView expiryText;
    private MaskedTextView notesField, pincodeField;
    private ImageView cardImage;
    private LinearLayout contentLayout, creditLayout;
    private IconFactory cardIconProvider;
    /**
     * In-memory favorite flag. It starts from the intent extra, loadEntry replaces it with
     * ResultReceiver's answer, the menu toggles it, and onPause compares it with favoriteTimestamp
     * to decide whether to save.
     */
    private Boolean isFavorite = false;
    /**
     * Lookup key taken from the "uuid" extra; it is also forwarded to the edit and details
     * screens.
     */
    private String entryUuid;
    /**
     * The entry's favorite value as last loaded or saved, where zero means not a favorite; onPause
     * saves only when this disagrees with isFavorite.
     */
    private long favoriteTimestamp;
    private MaskedTextView passwordField;
    private MaskedTextView creditNumberField, cvvField;
    private RelativeLayout passwordLayout;
    private FrameLayout fragmentContainer;
    private TextView strengthText;
    private View strengthBar;
    /**
     * Null until loadEntry finds a match; onResume treats null as a reason to retry the lookup,
     * and onPause skips saving while it is null.
     */
    private Entry entry;
    private ImageView passwordIcon, creditNumberIcon, cvvIcon, notesIcon, pincodeIcon;
    /**
     * Defaults to 1 until loadEntry reads the entry; 2 selects the card-number layout, and any
     * other value selects the password layout.
     */
    private int cardType = 1;

    /**
     * Request codes for onActivityResult; only ENTRYEDIT_REQUEST is tested by name, and every
     * other request code falls into the else branch there.
     */
    private static final int ENTRYEDIT_REQUEST = 3000;
    private static final int ENTRYDETAIL_REQUEST = 2000;

    @Override
    protected int getContentView()
    {
        return R.layout.activity_cardviewb;
    }

    @Override
    protected void loadContentViews()
    {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(R.id.nfc_config_warning_layout).setVisibility(View.GONE);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while entry
        // secrets are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();

        // Without an intent nothing is bound and entryUuid stays null, so the next onResume calls
        // finish().
        if (intent == null)
            return;

        serviceNameText = findViewById(R.id.card_service_title);
        // Provisional value only; loadEntry overwrites it from ResultReceiver once the entry is
        // found.
        isFavorite = intent.getBooleanExtra("isfavorite", false);
        entryUuid = intent.getStringExtra("uuid");
        contentLayout = findViewById(R.id.content_layout);
        creditLayout = findViewById(R.id.credential_layout);
        passwordLayout = findViewById(R.id.password_layout);
        cardImage = findViewById(R.id.card_image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Uses the transition name sent by the caller under the key "transionname", so the
            // shared-element animation lands on the card image; setTransitionName exists only from
            // API 21.
            cardImage.setTransitionName(intent.getStringExtra("transionname"));
        }

        usernameText = findViewById(R.id.card_usr);
        urlText = findViewById(R.id.card_url);
        expiryText = findViewById(R.id.card_expire);
        pincodeField = findViewById(R.id.card_pincode);

        strengthBar = findViewById(R.id.strengthBar);
        passwordField = findViewById(R.id.card_password);

        fragmentContainer = findViewById(R.id.fragment_container);
        strengthText = findViewById(R.id.strengthText);
        creditNumberField = findViewById(R.id.card_number);
        cvvField = findViewById(R.id.card_ccv);
        notesField = findViewById(R.id.card_notes);

        passwordIcon = findViewById(R.id.card_password_icon);
        pincodeIcon = findViewById(R.id.card_pincode_icon);
        creditNumberIcon = findViewById(R.id.card_number_icon);
        cvvIcon = findViewById(R.id.card_ccv_icon);
        notesIcon = findViewById(R.id.card_notes_icon);

        // Each tap copies the matching entry value, except the URL row, which opens the address
        // instead.
        usernameText.setOnClickListener((view) -> copyUsername(view));
        passwordField.setOnClickListener((view) -> copyPassword(view));
        notesField.setOnClickListener((view) -> copyNotes(view));
        pincodeField.setOnClickListener((view) -> copyPincode(view));
        cvvField.setOnClickListener((view) -> copyCvvNumber(view));
        creditNumberField.setOnClickListener((view) -> copyCardNumber(view));
        urlText.setOnClickListener((view) -> openUrl(view));
        expiryText.setOnClickListener((view) -> copyExpireDate(view));
        passwordIcon.setOnClickListener((view) ->
        {
            // the visible-password input variation means the value is currently shown
            boolean shown = (passwordField.holder.editText.getInputType() & 0x90) == 0x90;

            if (shown)
            {
                passwordField.holder.editText.setInputType(129);
                // Placeholder dots replace the displayed text, so the field does not keep the real
                // value while it is masked.
                passwordField.setText("........");

                passwordIcon.setImageResource(R.drawable.visibility);
                fragmentContainer.setVisibility(View.GONE);
                passwordField.setVisibility(View.VISIBLE);
            }
            else
            {
                // multi-line visible text
                FieldLayout.Holder holder = passwordField.holder;
                holder.editText.setInputType(131217);

                // Unless the holder asks to keep its typeface, the default typeface is set again
                // after the input type changes.
                if (!holder.keepTypeface)
                    holder.editText.setTypeface(Typeface.DEFAULT);

                // While revealed, the password is shown by a PasswordFragment in
                // fragmentContainer, and passwordField is hidden; the masking branch reverses both
                // visibilities.
                fragmentContainer.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.GONE);
                passwordIcon.setImageResource(R.drawable.visibility_off);

                // create a new password fragment, replace existing if any
                if (entry != null)
                {
                    PasswordFragment passwordFragment = PasswordFragment.newInstance(entry.getPassword());
                    // mode is assigned before the transaction is committed, so the fragment
                    // already carries it when it is attached.
                    passwordFragment.mode = 1;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // replace keeps at most one fragment in the container, however often the user
                    // reveals the password.
                    transaction.replace(R.id.fragment_container, passwordFragment, null);
                    transaction.commit();
                }
            }
        });

        // Created before loadEntry, which uses it to draw the card image; calling loadEntry
        // earlier would find this provider unset.
        cardIconProvider = new IconFactory(this);

        // First lookup; onResume repeats it while entry is still null.
        loadEntry(entryUuid);
    }

    /**
     * Swaps the password block for the card block when cardType is 2; loadEntry calls this right
     * after setting cardType and may still hide passwordLayout when the password is empty.
     */
    private void updateLayoutByType()
    {
        if (cardType == 2)
        {
            passwordLayout.setVisibility(View.GONE);
            creditLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            passwordLayout.setVisibility(View.VISIBLE);
            creditLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.card_menu, menu);

        // The menu comes from card_menu; onPrepareOptionsMenu then sets the favorite icon and the
        // edit item's visibility.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs after each supportInvalidateOptionsMenu call, so the star icon and title always
        // follow the current isFavorite value.
        MenuItem item = menu.findItem(R.id.card_menu_favorite);

        if (isFavorite)
        {
            item.setIcon(ContextCompat.getDrawable(this, R.drawable.star));
            item.setTitle(getResources().getString(R.string.card_menu_favorite_del));
        }
        else
        {
            item.setIcon(ContextCompat.getDrawable(this, R.drawable.star_empty));
            item.setTitle(getResources().getString(R.string.card_menu_favorite_add));
        }

        // hidden for credit cards and for entries without a password list
        if (entry != null && (entry.getCardType() == 2 || (entry.getPasswordList() == null || entry.getPasswordList().isEmpty())))
        {
            MenuItem editItem = menu.findItem(R.id.card_menu_edit);
            editItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getUpstreamViewName()
    {
        // Name this screen reports to the base class.
        return "Card View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        View containerView;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // finishAfterTransition closes the screen with the reverse shared-element
                // animation onto the calling card.
                ActivityCompat.finishAfterTransition(this);
                break;
            case R.id.card_menu_favorite:
                // rootLayout anchors every snackbar on this screen.
                containerView = findViewById(R.id.rootLayout);

                // toggle the favorite state
                if (isFavorite)
                {
                    // Removal goes through ResultReceiver by entry id; the stored timestamp is
                    // only cleared later, in onPause, once isFavorite no longer matches it.
                    ResultReceiver.removeFavorite(entry.getId());
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.star_empty));
                    item.setTitle(getResources().getString(R.string.card_menu_favorite_add));
                    isFavorite = false;

                    showSnackbar(containerView, getString(R.string.bb_request_remove_favorite), 2000);
                }
                else
                {
                    String favoriteId = ResultReceiver.addFavorite(entry.getId());

                    // A null id means favorites are not supported; the break leaves isFavorite
                    // false and skips the menu refresh.
                    if (favoriteId == null)
                    {
                        showSnackbar(containerView, getString(R.string.bb_entry_fav_not_supported), 2000);
                        break;
                    }

                    isFavorite = true;

                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.star));
                    item.setTitle(getResources().getString(R.string.card_menu_favorite_del));

                    showSnackbar(containerView, getString(R.string.bb_request_add_favorite), 2000);
                }

                // Makes onPrepareOptionsMenu run again so the star matches the new state.
                supportInvalidateOptionsMenu();
                break;
            case R.id.card_menu_edit:
                intent = new Intent(this, EntryEditActivity.class);
                intent.putExtra("uuid", entryUuid);

                // Stays empty below API 21, where no transition name can be read.
                String transitionName = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    transitionName = cardImage.getTransitionName();
                    intent.putExtra("transionname", transitionName);
                }

                // Opens the editor with the card image as the shared element; the result comes
                // back under ENTRYEDIT_REQUEST.
                ActivityCompat.startActivityForResult(this, intent, ENTRYEDIT_REQUEST, ActivityOptionsCompat.makeSceneTransitionAnimation(this, cardImage, transitionName).toBundle());
                break;
            case R.id.card_menu_details:
                intent = new Intent(this, EntryDetailActivity.class);
                intent.putExtra("uuid", entryUuid);
                // The details screen receives the current favorite flag and may report a new one
                // in its result.
                intent.putExtra("isfavorite", isFavorite);

                startActivityForResult(intent, ENTRYDETAIL_REQUEST);
                break;
            case R.id.card_menu_help:
                intent = new Intent(this, TopicActivity.class);
                intent.putExtra("topic", R.id.topic_entry_creation);

                // Opens the entry-creation help topic with a scene transition and no shared
                // element.
                ContextCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                break;
            default:
                break;
        }

        // Returns true for every id, including unknown ones, so the superclass is never asked to
        // handle the item.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A failed or skipped first lookup is retried on each resume; with no uuid at all there is
        // nothing to show, so the screen closes.
        if (entry == null)
        {
            if (entryUuid != null)
                loadEntry(entryUuid);
            else
                finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Nothing to persist until an entry has been loaded.
        if (entry == null)
            return;

        // persist a changed favorite state
        if (isFavorite && favoriteTimestamp == 0)
        {
            entry.setFavorite(System.currentTimeMillis() / 1000L);
            AccountManager.getInstance().vault.saveEntry(entry, true, false);
            favoriteTimestamp = entry.getFavorite();
        }
        else if (!isFavorite && favoriteTimestamp != 0)
        {
            // user unmarked favorite
            entry.setFavorite(0);
            AccountManager.getInstance().vault.saveEntry(entry, true, false);
            favoriteTimestamp = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Margins on the content layout are applied again for the new configuration through the
        // base class helper.
        setMargins(findViewById(R.id.content_layout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ENTRYEDIT_REQUEST)
        {
            // Only result code 5000 is acted on; this branch refreshes the menu and shows a
            // message but does not call loadEntry.
            if (resultCode == 5000)
            {
                supportInvalidateOptionsMenu();

                showSnackbar(findViewById(R.id.rootLayout), getResources().getString(R.string.entry_edited_msg), 3000);
            }
        }
        else
        {
            // Any request other than the edit one, which here means the details screen, ends up in
            // this branch.
            if (data != null)
            {
                // entry was removed
                boolean removed = data.getBooleanExtra("removed", false);

                if (removed)
                {
                    // A removed favorite is dropped from ResultReceiver before the screen closes,
                    // so no favorite id is left behind.
                    if (isFavorite)
                    {
                        ResultReceiver.removeFavorite(entry.getId());
                    }

                    ActivityCompat.finishAfterTransition(this);
                }
                // favorite state may have changed
                else
                {
                    // A missing extra reads as true.
                    boolean markedFavorite = data.getBooleanExtra("isFavorite", true);

                    // marked as favorite
                    if (!this.isFavorite && markedFavorite)
                    {
                        // The timestamp is set on the current entry object just before loadEntry
                        // fetches the entry from the vault again.
                        entry.setFavorite(System.currentTimeMillis() / 1000L);
                    }

                    loadEntry(entryUuid);
                }
            }
            else
            {
                // With no result data the entry is still read again, so changes made elsewhere
                // appear.
                loadEntry(entryUuid);
            }
        }
    }

    /**
     * Fills every view from the vault entry with this uuid; on a null uuid or no match it returns
     * and leaves entry and the views unchanged, and on success it also resets isFavorite and
     * favoriteTimestamp and refreshes the menu.
     */
    private void loadEntry(String uuid)
    {
        if (uuid == null)
            return;

        // lookup entry in the account store
        entry = AccountManager.getInstance().vault.findEntry(uuid);

        if (entry == null)
            return;

        // cardType must be set before updateLayoutByType and the type branch below read it.
        cardType = entry.getCardType();

        updateLayoutByType();

        serviceNameText.setText(entry.getService());

        String username = entry.getUsername();
        String url = entry.getUrl();
        String notes = entry.getNotes();
        String color = entry.getColor();
        String password = entry.getPassword();

        // Any non-empty color switches the title to the icon text color.
        if (color != null && !color.isEmpty())
            serviceNameText.setTextColor(ContextCompat.getColor(this, R.color.textColorIcon));

        if (username != null && !username.isEmpty())
        {
            usernameText.setText(username);

            findViewById(R.id.card_usr_layout).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.card_usr_layout).setVisibility(View.GONE);
        }

        if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("http://") && !url.equalsIgnoreCase("https://"))
        {
            urlText.setText(url);

            findViewById(R.id.card_url_layout).setVisibility(View.VISIBLE);
        }
        else
        {
            // The text is set even when the row is hidden, because openUrl reads urlText rather
            // than the entry.
            urlText.setText(url);

            findViewById(R.id.card_url_layout).setVisibility(View.GONE);
        }

        if (notes != null && !notes.isEmpty())
        {
            // Notes load masked and the value is not written here; showNotes puts the real text
            // into the field.
            notesField.holder.editText.setInputType(129);

            findViewById(R.id.card_notes_layout).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.card_notes_layout).setVisibility(View.GONE);
        }

        // For type 2 the PIN row shows the entry's password field, next to expiry, number and CVV
        // rows.
        if (cardType == 2)
        {
            String number = entry.getCreditNumber();
            String expire = entry.getCreditExpiry();
            String cvv = entry.getCreditCvv();

            if (expire != null && !expire.isEmpty())
            {
                expiryText.setText(expire);

                findViewById(R.id.card_expire_layout).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.card_expire_layout).setVisibility(View.GONE);
            }

            if (password != null && !password.isEmpty())
            {
                pincodeField.holder.editText.setInputType(129);

                findViewById(R.id.card_pincode_layout).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.card_pincode_layout).setVisibility(View.GONE);
            }

            if (number != null && !number.isEmpty())
            {
                creditNumberField.holder.editText.setInputType(129);

                findViewById(R.id.card_number_layout).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.card_number_layout).setVisibility(View.GONE);
            }

            if (cvv != null && !cvv.isEmpty())
            {
                cvvField.holder.editText.setInputType(129);

                findViewById(R.id.card_ccv_layout).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.card_ccv_layout).setVisibility(View.GONE);
            }

        }
        else
        {
            // if there's a password stored
            if (password != null && !password.isEmpty())
            {
                // Same mask test as the reveal toggle: a value left visible before a reload is
                // masked again and its fragment hidden.
                boolean shown = (passwordField.holder.editText.getInputType() & 0x90) == 0x90;

                // mask the password if it is currently shown
                if (shown)
                {
                    passwordField.holder.editText.setInputType(129);

                    passwordIcon.setImageResource(R.drawable.visibility);
                    fragmentContainer.setVisibility(View.GONE);
                    passwordField.setVisibility(View.VISIBLE);
                }

                passwordLayout.setVisibility(View.VISIBLE);

                // The strength label and bar are only updated when a non-empty password exists.
                updateStrengthIndicator(password);
            }
            else
            {
                passwordLayout.setVisibility(View.GONE);
            }
        }

        // The card image is built from the entry's style, color and service name.
        IconFactory.Icon icon = cardIconProvider.create(entry.getStyle(), entry.getColor(), entry.getService());
        cardImage.setImageDrawable(icon.drawable);

        // check if this is a favorite
        isFavorite = ResultReceiver.isFavorite(uuid);

        // remember the current favorite timestamp
        favoriteTimestamp = entry.getFavorite();

        // Favorite and Edit visibility depend on the freshly loaded entry, so the menu is rebuilt.
        supportInvalidateOptionsMenu();
    }

    // indicate password strength on the existing text views
    private void updateStrengthIndicator(String passwordValue)
    {
        // Each strength level sets the label text and the bar to the same color; EMPTY clears the
        // text, keeps the previous text color, and makes the bar transparent.
        PasswordStrength.Strength strength = EntryStore.checkStrength(passwordValue);

        switch (strength)
        {
            case EMPTY:
                strengthText.setText("");
                strengthBar.setBackgroundColor(ContextCompat.getColor(this, R.color.bgTransparent));
                break;
            case TOO_WEAK:
                strengthText.setText(getResources().getString(R.string.strength_weak));
                strengthText.setTextColor(ContextCompat.getColor(this, R.color.red));
                strengthBar.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
                break;
            case MODERATE:
                strengthText.setText(getResources().getString(R.string.strength_moderate));
                strengthText.setTextColor(ContextCompat.getColor(this, R.color.yellow));
                strengthBar.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
                break;
            case STRONG:
                strengthText.setText(getResources().getString(R.string.strength_strong));
                strengthText.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
                strengthBar.setBackgroundColor(ContextCompat.getColor(this, R.color.textColorPrimary));
                break;
        }
    }

    /**
     * Both branches copy the username; only the message differs for type 2.
     */
    public void copyUsername(View view)
    {
        if (cardType == 2)
        {
            DeviceCheck.copyToClipboard(entry.getUsername(), this);
            showCopyMessage(getResources().getString(R.string.copy_creditholder));
        }
        else
        {
            DeviceCheck.copyToClipboard(entry.getUsername(), this);
            showCopyMessage(getResources().getString(R.string.copy_username));
        }
    }
    public void copyPassword(View view)
    {
        // Copies the entry's value, not the dots shown in the field.
        DeviceCheck.copyToClipboard(entry.getPassword(), this);
        showCopyMessage(getResources().getString(R.string.copy_password));
    }
    public void copyPincode(View view)
    {
        // For type 2 the PIN is stored in the entry's password field.
        DeviceCheck.copyToClipboard(entry.getPassword(), this);
        showCopyMessage(getResources().getString(R.string.copy_pincode));
    }
    public void copyCardNumber(View view)
    {
        DeviceCheck.copyToClipboard(entry.getCreditNumber(), this);
        showCopyMessage(getResources().getString(R.string.copy_creditcard));
    }
    public void copyExpireDate(View view)
    {
        DeviceCheck.copyToClipboard(entry.getCreditExpiry(), this);
        showCopyMessage(getResources().getString(R.string.copy_expire));
    }
    public void copyCvvNumber(View view)
    {
        DeviceCheck.copyToClipboard(entry.getCreditCvv(), this);
        showCopyMessage(getResources().getString(R.string.copy_cvvnumber));
    }
    public void copyNotes(View view)
    {
        DeviceCheck.copyToClipboard(entry.getNotes(), this);
        // The notes hint string doubles as the label in the copy message.
        showCopyMessage(getResources().getString(R.string.hint_notes));
    }

    private void showCopyMessage(String what)
    {
        View containerView = findViewById(R.id.rootLayout);

        // from Android 10 on, the copied-to-clipboard hint is left out
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            showSnackbar(containerView, what, 3000);
        }
        else
        {
            // Below Android 10 the clipboard hint is appended after a space, for example "<label>
            // <copied hint>".
            showSnackbar(containerView, what + " " + getResources().getString(R.string.hint_copied_clipboard), 3000);
        }
    }

    // start an intent with user selected web resource
    public void openUrl(View view)
    {
        try
        {
            // The text comes from the displayed view, which loadEntry fills even when the URL row
            // is hidden.
            String address = urlText.getText().toString();
            View containerView = findViewById(R.id.rootLayout);

            if (address == null || address.isEmpty())
            {
                showSnackbar(containerView, getString(R.string.bb_valid_url), 3000);
                return;
            }

            // The address goes through DeviceCheck.ensureScheme before it is parsed into a view
            // intent.
            String validUrl = DeviceCheck.ensureScheme(address);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(validUrl));

            // When no installed activity can handle the intent, nothing happens and no message is
            // shown.
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(intent);

        }
        catch (Exception ex)
        {
            // Any exception while building or starting the intent is reported as a URL that could
            // not be opened.
            showSnackbar(findViewById(R.id.rootLayout), getString(R.string.bb_url_not_found), 4000);
        }
    }

    /**
     * Same shown test and toggle as the password icon, but the real PIN is written into the field
     * itself, and a four-dot placeholder is used when masked.
     */
    public void showPincode(View view)
    {
        boolean shown = (pincodeField.holder.editText.getInputType() & 0x90) == 0x90;

        if (shown)
        {
            pincodeField.holder.editText.setInputType(129);
            pincodeField.setText("....");
            pincodeIcon.setImageResource(R.drawable.visibility);
        }
        else
        {
            FieldLayout.Holder holder = pincodeField.holder;
            holder.editText.setInputType(131217);

            if (!holder.keepTypeface)
                holder.editText.setTypeface(Typeface.DEFAULT);

            pincodeField.setText(entry.getPassword());
            pincodeIcon.setImageResource(R.drawable.visibility_off);
        }
    }

    /**
     * Toggles the card number between eight placeholder dots and the real value from the entry.
     */
    public void showCreditNumber(View view)
    {
        boolean shown = (creditNumberField.holder.editText.getInputType() & 0x90) == 0x90;

        if (shown)
        {
            creditNumberField.holder.editText.setInputType(129);
            creditNumberField.setText("........");
            creditNumberIcon.setImageResource(R.drawable.visibility);
        }
        else
        {
            FieldLayout.Holder holder = creditNumberField.holder;
            holder.editText.setInputType(131217);

            if (!holder.keepTypeface)
                holder.editText.setTypeface(Typeface.DEFAULT);

            creditNumberField.setText(entry.getCreditNumber());
            creditNumberIcon.setImageResource(R.drawable.visibility_off);
        }
    }

    /**
     * Toggles the CVV between three placeholder dots and the real value from the entry.
     */
    public void showCreditCvv(View view)
    {
        boolean shown = (cvvField.holder.editText.getInputType() & 0x90) == 0x90;

        if (shown)
        {
            cvvField.holder.editText.setInputType(129);
            cvvField.setText("...");
            cvvIcon.setImageResource(R.drawable.visibility);
        }
        else
        {
            FieldLayout.Holder holder = cvvField.holder;
            holder.editText.setInputType(131217);

            if (!holder.keepTypeface)
                holder.editText.setTypeface(Typeface.DEFAULT);

            cvvField.setText(entry.getCreditCvv());
            cvvIcon.setImageResource(R.drawable.visibility_off);
        }
    }

    /**
     * Toggles the notes between eight placeholder dots and the real text; loadEntry masks the
     * field on each load.
     */
    public void showNotes(View view)
    {
        boolean shown = (notesField.holder.editText.getInputType() & 0x90) == 0x90;

        if (shown)
        {
            notesField.holder.editText.setInputType(129);
            notesField.setText("........");
            notesIcon.setImageResource(R.drawable.visibility);
        }
        else
        {
            FieldLayout.Holder holder = notesField.holder;
            holder.editText.setInputType(131217);

            if (!holder.keepTypeface)
                holder.editText.setTypeface(Typeface.DEFAULT);

            notesField.setText(entry.getNotes());
            notesIcon.setImageResource(R.drawable.visibility_off);
        }
    }

    /**
     * Called by the Otto bus for SyncEvent posts while this object is registered; only the action
     * "syncupdateerror", compared ignoring case, shows a message, and other actions are ignored.
     */
    @Subscribe
    public void onSyncEvent(BusEvents.SyncEvent event)
    {
        if (event.action.equalsIgnoreCase("syncupdateerror"))
        {
            showSnackbar(findViewById(R.id.rootLayout), getString(R.string.internal_error), 3000);
        }
    }
}
