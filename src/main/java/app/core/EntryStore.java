/*
 * update makes one pass over the given entries, filling fresh lists and a password map, then
 * replaces all five static fields at the end; callers read those fields directly. score lazily
 * creates the one shared Zxcvbn instance used by both update and checkStrength, so an entry lands
 * in weak exactly when checkStrength would rate its password TOO_WEAK.
 */
package app.core;

import android.content.Context;

import com.nulabinc.zxcvbn.Zxcvbn;
import com.telteno.key.internal.pojo.Entry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The dashboard's lists over the open vault's entries (not deleted): all, shared, expired (password
 * expiry passed), weak (zxcvbn score below 2) and grouped (password -> the entries reusing it, two
 * or more). AccountManager.refresh recomputes them.
 */
public final class EntryStore {
    public static EntryStore instance;
    public static Zxcvbn zxcvbn;
    public static ArrayList<Entry> all;
    public static ArrayList<Entry> shared;
    public static ArrayList<Entry> expired;
    public static ArrayList<Entry> weak;
    /**
     * Keys are the plain passwords themselves; each value holds at least two entries.
     */
    public static HashMap<String, ArrayList<Entry>> grouped;

    public static void init(Context context) {
        instance = new EntryStore();
    }

    /**
     * Creates the shared Zxcvbn on first call and returns its 0 to 4 score.
     */
    static int score(String password) {
        if (zxcvbn == null) {
            zxcvbn = new Zxcvbn();
        }
        return zxcvbn.measure(password).getScore();
    }

    /** EMPTY for no password; zxcvbn score 0-1 TOO_WEAK, 2-3 MODERATE, 4 STRONG. */
    public static PasswordStrength.Strength checkStrength(String password) {
        if (password == null || password.isEmpty()) {
            return PasswordStrength.Strength.EMPTY;
        }
        int score = score(password);
        if (score < 2) {
            return PasswordStrength.Strength.TOO_WEAK;
        }
        return score < 4 ? PasswordStrength.Strength.MODERATE : PasswordStrength.Strength.STRONG;
    }

    /**
     * Synchronized so two refreshes cannot interleave their final assignments.
     */
    public static synchronized void update(ArrayList<Entry> entries) {
        ArrayList<Entry> newAll = new ArrayList<>();
        ArrayList<Entry> newShared = new ArrayList<>();
        ArrayList<Entry> newExpired = new ArrayList<>();
        ArrayList<Entry> newWeak = new ArrayList<>();
        HashMap<String, ArrayList<Entry>> byPassword = new HashMap<>();
        // Seconds, the unit getExpires is compared in.
        long now = System.currentTimeMillis() / 1000L;
        for (Entry entry : entries) {
            if (entry.isDeleted()) {
                continue;
            }
            newAll.add(entry);
            if (entry.isShared()) {
                newShared.add(entry);
            }
            // An expiry of 0 means none. Example: now 1000, expires 999 is expired; expires 0 is
            // skipped.
            if (entry.getExpires() > 0 && entry.getExpires() < now) {
                newExpired.add(entry);
            }
            String password = entry.getPassword();
            // Empty or null passwords are neither scored nor grouped.
            if (password != null && !password.isEmpty()) {
                if (score(password) < 2) {
                    newWeak.add(entry);
                }
                ArrayList<Entry> group = byPassword.get(password);
                if (group == null) {
                    group = new ArrayList<>();
                    byPassword.put(password, group);
                }
                group.add(entry);
            }
        }
        // Example: A and B share "p1", C alone has "p2"; byPassword has both keys, reused keeps
        // only "p1" with [A, B].
        HashMap<String, ArrayList<Entry>> reused = new HashMap<>();
        for (String password : byPassword.keySet()) {
            if (byPassword.get(password).size() > 1) {
                reused.put(password, byPassword.get(password));
            }
        }
        // The new collections are assigned only once complete, so readers never see a half-filled
        // list.
        all = newAll;
        shared = newShared;
        expired = newExpired;
        weak = newWeak;
        grouped = reused;
    }
}
