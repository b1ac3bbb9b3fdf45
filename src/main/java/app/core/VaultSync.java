/*
 * Holds the vault entries and turns them into an encrypted blob for upload. saveVault stamps the
 * blob, gets a key from CryptoService, encrypts the vault info and queues every entry. Queues of
 * more than 200 entries are encrypted on worker threads in batches of 200 through encryptBatch and
 * SyncCallback. uploadPending handles the rest on the main thread, writes the id-to-ciphertext map
 * into the blob and posts it. mergeEntries and saveEntry add entries with ids from CryptoService,
 * and updateFavorites limits the stored favorites to eight.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.pojo.Blob;
import com.telteno.key.internal.pojo.Entry;
import com.telteno.key.internal.pojo.Info;
import com.telteno.key.internal.pojo.Ticket;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class VaultSync implements Comparator, Runnable {
    private Gson gson = new Gson();
    /**
     * Both flags are set by saveVault and only read later, when uploadPending builds the BusEvents
     * it posts.
     */
    private boolean notifyOnDone;
    private boolean forceUpload;
    private ErrorLogger errorLogger;
    public Blob blob;
    String recoveryCreated;
    public String salt;
    public int counter;
    public ArrayList<Ticket> tickets = new ArrayList();
    public ArrayList<Entry> entries = new ArrayList();
    /**
     * Map from entry id to ciphertext, taken from the blob in saveVault. encryptBatch and
     * uploadPending fill it, and uploadPending writes it back into the blob.
     */
    HashMap<String, String> encryptedById;
    /**
     * Work queue read from the front. Each pass removes an entry before handling it, so an entry
     * is never handled twice.
     */
    ArrayList<Entry> pendingEntries;

    public VaultSync() {
        this.errorLogger = new ErrorLogger(this);
    }

    /**
     * Adds the entries for the stored favorite ids to favoriteList, sorts by favorite value from
     * highest to lowest, and keeps at most eight. The new list is built from the back, so values
     * 9, 7 and 5 are stored in the order 5, 7, 9, lowest first.
     */
    final void updateFavorites(final ArrayList<Entry> favoriteList) {
        ArrayList<String> currentFavs;
        if (ResultReceiver.favorites == null) {
            currentFavs = new ArrayList();
        } else {
            currentFavs = ResultReceiver.favorites;
        }

        // Empty ids, and ids with no matching entry, are dropped here.
        for (int i = 0, max = currentFavs.size(); i < max; i++) {
            String id = currentFavs.get(i);
            if (!id.isEmpty()) {
                Entry entry = findEntry(id);
                if (entry != null) {
                    favoriteList.add(entry);
                }
            }
        }

        Collections.sort(favoriteList, this);

        // Fills up new favorites from entries where items are marked as favorites
        ArrayList<String> newFavs = new ArrayList();
        int favoriteCount;
        if ((favoriteCount = favoriteList.size()) >= 8) {
            for (int k = 7; k >= 0; k--) {
                Entry item = favoriteList.get(k);
                if (item != null) {
                    newFavs.add(item.getId());
                }
            }
            // Entries ranked ninth or lower lose their favorite mark. bumpRevision also clears
            // their ciphertext, so the next save encrypts the change.
            for (int k = 8; k < favoriteList.size(); k++) {
                Entry item = favoriteList.get(k);
                if (item.getFavorite() != 0L) {
                    item.setFavorite(0L);
                    VaultSync.bumpRevision(item);
                }
            }
        } else {
            for (int k = favoriteCount - 1; k >= 0; k--) {
                Entry item = favoriteList.get(k);
                if (item != null) {
                    newFavs.add(item.getId());
                }
            }
        }

        // Replaces the shared list and stores it comma-joined, the format App's InitTask reads
        // back.
        ResultReceiver.favorites = newFavs;
        Prefs.put("favorites", TextUtils.join(",", ResultReceiver.favorites));
    }

    /**
     * Revision 3 is stored as "4". A revision of 0 is first raised to 1, so it becomes "2".
     * Clearing the ciphertext makes the next save encrypt the entry again.
     */
    private static void bumpRevision(final Entry entry) {
        int rev = entry.getRevision();
        if (rev == 0) {
            rev = 1;
        }

        entry.setRev(String.valueOf(rev + 1));
        entry.setEncrypted(null);
    }

    /**
     * Takes one entry at a time from the front of data, and each id callback calls this method
     * again. Entries are therefore added in order, and the finishing steps run once, after the
     * last callback. An empty id drops its entry. If data is empty from the start, nothing
     * happens, not even the Done event.
     */
    final void mergeEntries(final ArrayList<Entry> data, final ArrayList<Entry> favoriteList) {
        if (data.size() > 0) {
            final Entry entry = data.get(0);
            data.remove(0);
            CryptoService.generateId(new StringCallback() {
                public final void onId(final String id) {
                    if (!id.isEmpty()) {
                        entry.setId(id);
                        entries.add(entry);
                        // Only favorites for which ResultReceiver.addFavorite returns null are
                        // collected for updateFavorites.
                        if (entry.getFavorite() != 0 && ResultReceiver.addFavorite(entry.getId()) == null) {
                            favoriteList.add(entry);
                        }
                    }

                    if (data.size() == 0) {
                        if (!favoriteList.isEmpty()) {
                            updateFavorites(favoriteList);
                        }

                        BusProvider.getInstance().post(new BusEvents.Done(true));
                        Analytics.track("blob-merge", null, null, false);
                    } else {
                        mergeEntries(data, favoriteList);
                    }
                }
            });

        }
    }

    /**
     * Compares field by field, but only after equals has matched. Text fields compare null-safely,
     * so two nulls are equal; color ignores case. When both entries are deleted, the result is
     * true without checking the other fields.
     */
    static boolean entriesEqual(final Entry entry, final Entry existEntry) {
        if (!entry.equals(existEntry)) {
            return false;
        } else if (entry.deletionStatusEquals(existEntry)) {
            return true;
        } else {
            String value = entry.getPassword(),
                    existValue = existEntry.getPassword();
            if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                return false;
            } else {
                value = entry.getService();
                existValue = existEntry.getService();
                if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                    return false;
                } else {
                    value = entry.getUrl();
                    existValue = existEntry.getUrl();
                    if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                        return false;
                    } else {
                        value = entry.getUsername();
                        existValue = existEntry.getUsername();
                        if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                            return false;
                        } else {
                            value = entry.getNotes();
                            existValue = existEntry.getNotes();
                            if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                                return false;
                            } else {
                                value = entry.getStyle();
                                existValue = existEntry.getStyle();
                                if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                                    return false;
                                } else {
                                    value = entry.getCreditCvv();
                                    existValue = existEntry.getCreditCvv();
                                    if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                                        return false;
                                    } else {
                                        value = entry.getCreditNumber();
                                        existValue = existEntry.getCreditNumber();
                                        if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                                            return false;
                                        } else {
                                            value = entry.getCreditExpiry();
                                            existValue = existEntry.getCreditExpiry();
                                            if (!(value != null ? existValue != null && value.equals(existValue) : existValue == null)) {
                                                return false;
                                            } else if (entry.getFavorite() != existEntry.getFavorite()) {
                                                return false;
                                            } else if (!entry.getPasswordList().equals(existEntry.getPasswordList())) {
                                                return false;
                                            } else {
                                                value = entry.getColor();
                                                existValue = existEntry.getColor();
                                                return value != null ? existValue != null && value.equalsIgnoreCase(existValue) : existValue == null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void saveVault(final boolean forceUpload, final boolean notifyOnDone) {
        final Info vaultInfo = new Info();
        vaultInfo.setRecoveryCreated(this.recoveryCreated);
        vaultInfo.setTickets(this.tickets);
        vaultInfo.setV("0");
        final String json = this.gson.toJson(vaultInfo);

        if (this.blob == null) {
            this.blob = new Blob();
            this.blob.setV("0");
            // The time is kept in whole seconds: 12345 ms becomes "12". A new blob gets only a
            // created date; an existing one gets only a modified date.
            this.blob.setCreatedDate(String.valueOf(System.currentTimeMillis() / 1000L));
        } else {
            this.blob.setModifiedDate(String.valueOf(System.currentTimeMillis() / 1000L));
        }

        this.blob.setSalt(this.salt);
        this.forceUpload = forceUpload;
        this.notifyOnDone = notifyOnDone;

        CryptoService.upload(AccountManager.getInstance().token, this.salt, new StringCallback() {
            final public void onKey(final String key) {
                // An empty key ends the save here: nothing is encrypted and no event is posted.
                if (key.isEmpty()) {
                } else {
                    CryptoService.encrypt(json, new StringCallback() {
                        final public void onEncrypted(final String info) {
                            VaultSync.this.blob.setInfo(info);
                            // Entries are copied into a new queue, so later changes to entries do
                            // not affect this pass.
                            VaultSync.this.pendingEntries = new ArrayList();
                            VaultSync.this.pendingEntries.addAll(VaultSync.this.entries);
                            VaultSync.this.encryptedById = VaultSync.this.blob.getData();
                            // With more than 200 entries, the work goes to a worker thread in
                            // batches of 200. Otherwise uploadPending handles them all on the main
                            // thread.
                            if (VaultSync.this.pendingEntries.size() > 200) {
                                new Thread(VaultSync.this).start();
                            } else {
                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                    final public void run() {
                                        VaultSync.this.uploadPending();
                                    }
                                });
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Takes at most 200 entries off the queue, counted in count, then calls completion. Entries that
     * already have ciphertext are reused as they are. At the first entry needing encryption the
     * loop returns, and it resumes from the callback with the updated count.
     */
    final void encryptBatch(int count, final Completion completion) {
        do {
            if (this.pendingEntries.isEmpty()) {
                completion.onComplete();
                return;
            }

            ++count;
            Entry entry = this.pendingEntries.get(0);
            this.pendingEntries.remove(0);
            if (entry.getEncrypted() == null) {
                final Entry current = entry;
                final Completion callback = completion;
                final int processed = count;
                CryptoService.encrypt(this.gson.toJson(entry), new StringCallback() {
                    final public void onEncrypted(final String encrypted) {
                        VaultSync.this.encryptedById.put(current.getId(), encrypted);
                        current.setEncrypted(encrypted);
                        // The callback checks the limit itself because the loop returned before
                        // its own check. For example, 150 entries with ciphertext followed by one
                        // without give a count of 151, so the resumed loop takes at most 49 more.
                        if (processed < 200) {
                            VaultSync.this.encryptBatch(processed, callback);
                        } else {
                            callback.onComplete();
                        }

                    }
                });
                return;
            }

            // Entries that already have ciphertext go into the map without a call to
            // CryptoService.
            this.encryptedById.put(entry.getId(), entry.getEncrypted());
        } while (count < 200);

        completion.onComplete();
    }

    /**
     * Empties the whole queue with no batch limit. It stops at each entry that needs encryption
     * and resumes from that callback. Only once the queue is empty does it store the map in the
     * blob and post the serialized blob with the saved flags.
     */
    final void uploadPending() {
        while (!this.pendingEntries.isEmpty()) {
            Entry entry = this.pendingEntries.get(0);
            this.pendingEntries.remove(0);
            if (entry.getEncrypted() == null) {
                final Entry current = entry;
                CryptoService.encrypt(this.gson.toJson(entry), new StringCallback() {
                    final public void onEncrypted(final String encrypted) {
                        VaultSync.this.encryptedById.put(current.getId(), encrypted);
                        current.setEncrypted(encrypted);
                        VaultSync.this.uploadPending();
                    }
                });
                return;
            }

            this.encryptedById.put(entry.getId(), entry.getEncrypted());
        }

        this.blob.setData(this.encryptedById);
        final String json = this.gson.toJson(this.blob);
        BusProvider.getInstance().post(new BusEvents(json, this.forceUpload, this.notifyOnDone));
    }

    /**
     * contains and remove use Entry.equals. A known entry moves to the end of the list with a
     * higher revision and no ciphertext, and an unknown one is appended. An entry without an id is
     * added only after generateId returns a non-empty id, with revision 1. An empty id drops it.
     * The event is posted only when addToFavorites is set.
     */
    public final void saveEntry(final Entry entry, final boolean addToFavorites, final boolean notifyOnFavoriteChange) {
        if (entry.getId() != null) {
            if (this.entries.contains(entry)) {
                this.entries.remove(entry);
                bumpRevision(entry);
                this.entries.add(entry);
            } else {
                this.entries.add(entry);
            }

            if (addToFavorites) {
                BusProvider.getInstance().post(new ItemSavedEvent(notifyOnFavoriteChange));
            }
        } else {
            CryptoService.generateId(new StringCallback() {
                public void onId(final String id) {
                    if (!id.isEmpty()) {
                        entry.setId(id);
                        entry.setRevision(1);
                        VaultSync.this.entries.add(entry);
                        if (addToFavorites) {
                            BusProvider.getInstance().post(new ItemSavedEvent(notifyOnFavoriteChange));
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear scan that returns the first entry whose id matches, ignoring case, or null if none
     * match.
     */
    public final Entry findEntry(final String id) {
        Iterator iterator = this.entries.iterator();

        Entry entry;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            entry = (Entry) iterator.next();
        } while (!id.equalsIgnoreCase(entry.getId()));

        return entry;
    }

    /**
     * Clears every entry's ciphertext, so the next save encrypts every entry again.
     */
    public final void clearEncrypted() {
        Iterator iterator = this.entries.iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            entry.setEncrypted(null);
        }
    }

    /**
     * Sorts from highest to lowest favorite value, so 9 comes before 5. Collections.sort is
     * stable, so entries with equal values keep their order.
     */
    @Override
    public final int compare(final Object o, final Object o2) {
        final Entry lhs = (Entry) o;
        final Entry rhs = (Entry) o2;
        return Long.compare(rhs.getFavorite(), lhs.getFavorite());
    }

    /**
     * Thread entry point. It starts a batch at count 0 with a new SyncCallback, which starts
     * further threads while more than 200 entries remain.
     */
    @Override
    public final void run() {
        this.encryptBatch(0, new SyncCallback(this));
    }
}
