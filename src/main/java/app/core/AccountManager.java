package app.core;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.pojo.Blob;
import com.telteno.key.internal.pojo.Entry;
import com.telteno.key.internal.pojo.Info;
import com.telteno.key.internal.pojo.Ticket;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The account and its open vault. The
 * vault's blob JSON is kept in the "records" pref: each blob VaultSync posts is stored there.
 * login opens it with the master password (or creates it when none is stored yet); a wrong
 * password posts FaultyPasswordEvent.
 */
public final class AccountManager {
    private static AccountManager instance;
    private final Gson gson = new Gson();
    private final Context context;

    /** The open vault (entries, tickets, salt); null until a login screen or unlock sets one. */
    public VaultSync vault;
    /** The last blob synced from the server; null before the first sync. */
    public Blob session;
    public BiometricHelper biometricHelper = new BiometricHelper();
    /** The backend token from the operator token adoption; null without one. */
    public String token;
    /** The open vault's AES key (Base64); null while no vault is open. */
    public String sessionKey;
    public boolean advancedToastShown;
    /**
     * Logged in = signed in to an operator account (its token adopted, adoptToken) whose vault is
     * not yet set up on this device: account setup is under way. The splash then goes on to the
     * guide or home, the guide offers continue, and autofill has no vault to answer from. It
     * begins in adoptToken and ends when the vault is created (createVault); kept in the
     * "logged_in" pref so it lasts across restarts. It does not mean "the vault is unlocked".
     */
    private boolean loggedIn;

    private AccountManager(Context context) {
        this.context = context;
        this.loggedIn = context != null && Prefs.getBoolean("logged_in");
    }

    /** One instance per application (a new one when the application changes, as under tests). */
    public static synchronized AccountManager getInstance() {
        Context current = Prefs.appContext();
        if (instance == null || instance.context != current) {
            instance = new AccountManager(current);
            BusProvider.getInstance().register(instance);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    private void setLoggedIn(boolean on) {
        loggedIn = on;
        Prefs.putBoolean("logged_in", on);
    }

    /** The operator token adoption succeeded: the account is signed in, its vault comes next. */
    public void adoptToken(String token) {
        this.token = token;
        setLoggedIn(!hasAccount());
    }

    /** A vault is stored on this device. */
    public boolean hasAccount() {
        return !Prefs.getString("records").isEmpty();
    }

    /** The licence is in force: an unlimited ticket or one with days left. */
    public boolean isActive() {
        Ticket ticket = PurchaseStore.getBestTicket();
        return ticket != null && ("-1".equals(ticket.getSubscriptionLength()) || ticket.getDaysLeft() >= 0);
    }

    /** Entries not deleted. */
    public int getEntryCount() {
        int count = 0;
        if (vault != null) {
            for (Entry entry : vault.entries) {
                if (!entry.isDeleted()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Recomputes the dashboard lists over the open vault. */
    public void refresh() {
        EntryStore.update(vault == null ? new ArrayList<Entry>() : vault.entries);
    }

    /** Keeps each blob VaultSync posts as the stored vault; a merged one (forceUpload) is uploaded too. */
    @Subscribe
    public void onBlobReady(BusEvents event) {
        Prefs.putString("records", event.json);
        if (event.forceUpload) {
            new VaultSyncMainActivity().execute();
        }
    }

    /** An entry was saved into the open vault (saveEntry): the dashboard lists follow and the vault is stored. */
    @Subscribe
    public void onItemSaved(ItemSavedEvent event) {
        if (vault != null && sessionKey != null) {
            refresh();
            vault.saveVault(false, false);
        }
    }

    /**
     * Opens the stored vault with the master password: CorrectPasswordEvent and SessionEvent, or
     * FaultyPasswordEvent for a wrong one. With no vault stored, creates it under this password.
     */
    public void login(final String password) {
        String records = Prefs.getString("records");
        if (records.isEmpty()) {
            createVault(password);
            return;
        }
        open(password, records, false);
    }

    /** Loads the stored vault with a password known to be right (remember-me): SessionEvent, or DecryptFailureEvent. */
    public void unlock(final String password) {
        String records = Prefs.getString("records");
        if (records.isEmpty() || password == null) {
            BusProvider.getInstance().post(new BusEvents.DecryptFailureEvent("FAIL_DECRIPT"));
            return;
        }
        open(password, records, true);
    }

    private void open(final String password, String records, final boolean unlock) {
        final Blob blob;
        try {
            blob = gson.fromJson(records, Blob.class);
        } catch (RuntimeException e) {
            CrashReporter.report(e);
            BusProvider.getInstance().post(new BusEvents.DecryptFailureEvent("FAIL_DECRIPT"));
            return;
        }
        CryptoService.decrypt(password, blob.getSalt(), new StringCallback() {
            public void onKey(String key) {
                if (!load(blob, key)) {
                    BusProvider.getInstance().post(unlock ? new BusEvents.DecryptFailureEvent("FAIL_DECRIPT") : new FaultyPasswordEvent());
                    return;
                }
                if (!unlock) {
                    BusProvider.getInstance().post(new BusEvents.CorrectPasswordEvent(password));
                }
                BusProvider.getInstance().post(new SessionEvent());
            }
        });
    }

    /** Decrypts blob with key into a new open vault; false when the key does not fit. */
    boolean load(Blob blob, String key) {
        try {
            Info info = gson.fromJson(CryptoService.decrypt(blob.getInfo(), key), Info.class);
            VaultSync opened = new VaultSync();
            opened.blob = blob;
            opened.salt = blob.getSalt();
            opened.recoveryCreated = info.getRecoveryCreated();
            if (info.getTickets() != null) {
                opened.tickets = info.getTickets();
            }
            for (Map.Entry<String, String> item : blob.getData().entrySet()) {
                Entry entry = gson.fromJson(CryptoService.decrypt(item.getValue(), key), Entry.class);
                entry.setId(item.getKey());
                entry.setEncrypted(item.getValue());
                opened.entries.add(entry);
            }
            vault = opened;
            sessionKey = key;
            refresh();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A new vault under this password: salt, key, first save; account setup ends here. */
    private void createVault(final String password) {
        final String salt = CryptoService.newSalt();
        CryptoService.decrypt(password, salt, new StringCallback() {
            public void onKey(String key) {
                if (vault == null) {
                    vault = new VaultSync();
                }
                vault.salt = salt;
                sessionKey = key;
                setLoggedIn(false);
                vault.saveVault(false, false);
                refresh();
                BusProvider.getInstance().post(new BusEvents.CorrectPasswordEvent(password));
                BusProvider.getInstance().post(new SessionEvent());
            }
        });
    }

    /**
     * A blob that did not open with the current key, tried with password: its entries join the
     * vault (merge) or replace it, and the vault is saved; SessionEvent. A wrong password asks
     * again (NetworkEvent).
     */
    public void decryptBlob(String password, final Blob blob, final Info blobInfo, final boolean merge) {
        CryptoService.decrypt(password, blob.getSalt(), new StringCallback() {
            public void onKey(String key) {
                VaultSync current = vault;
                String currentKey = sessionKey;
                if (!load(blob, key)) {
                    BusProvider.getInstance().post(new BusEvents.NetworkEvent(blob, blobInfo));
                    return;
                }
                if (merge && current != null) {
                    addMissing(vault, current);
                }
                vault.clearEncrypted();
                saveMerged(blob);
            }
        });
    }

    /**
     * The account's blob fetched by the main screen's sync (VaultSyncMainActivity): when it opens
     * with the open vault's key, the entries the vault lacks join it; else NetworkEvent asks for the
     * master password it was made under (decryptBlob).
     */
    void syncBlob(Blob blob) {
        VaultSync current = vault;
        if (!load(blob, sessionKey)) {
            BusProvider.getInstance().post(new BusEvents.NetworkEvent(blob, null));
            return;
        }
        addMissing(current, vault);
        vault = current;
        refresh();
        saveMerged(blob);
    }

    /** Adds the entries of from that into lacks, to be encrypted on the next save. */
    private static void addMissing(VaultSync into, VaultSync from) {
        for (Entry entry : from.entries) {
            if (!into.entries.contains(entry)) {
                entry.setEncrypted(null);
                into.entries.add(entry);
            }
        }
    }

    /** The merged vault is saved and uploaded (forceUpload, see onBlobReady); SessionEvent. */
    private void saveMerged(Blob blob) {
        session = blob;
        vault.saveVault(true, false);
        BusProvider.getInstance().post(new SessionEvent());
    }

    /**
     * Asks the licence server about an operator licence; status hears only when the server confirms
     * it. A refusal or a failed call reports nothing, so the licence stays unconfirmed. The licence
     * server (a stand-in) refuses every licence.
     */
    public void validateLicense(Ticket ticket, final Status status) {
        HttpClient.getBackendApi().validateLicense(ticket).enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    status.onStatus(status);
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /** Unlock of the open vault: the key from CryptoService.decrypt must open its blob. */
    public static final class UnlockCallback extends StringCallback {
        private final AccountManager manager;
        private final Blob blob;
        private final String password;

        public UnlockCallback(AccountManager manager, Blob blob, String password) {
            this.manager = manager;
            this.blob = blob;
            this.password = password;
        }

        @Override
        public void onKey(String key) {
            boolean right;
            if (blob == null) {
                right = !key.isEmpty() && key.equals(manager.sessionKey);
            } else {
                try {
                    CryptoService.decrypt(blob.getInfo(), key);
                    right = true;
                } catch (Exception e) {
                    right = false;
                }
            }
            if (right) {
                manager.sessionKey = key;
                BusProvider.getInstance().post(new BusEvents.CorrectPasswordEvent(password));
            } else {
                BusProvider.getInstance().post(new FaultyPasswordEvent());
            }
        }
    }

    /** Recovery: the key from the recovery secret decrypts the stored master password. */
    public static final class DecryptTask extends StringCallback {
        private final String encrypted;
        private final RecoveryCodeCallback<String> callback;

        public DecryptTask(AccountManager manager, String encrypted, RecoveryCodeCallback<String> callback) {
            this.encrypted = encrypted;
            this.callback = callback;
        }

        @Override
        public void onKey(String key) {
            try {
                callback.onResult(CryptoService.decrypt(encrypted, key));
            } catch (Exception e) {
                callback.onError(e.toString());
            }
        }
    }
}
