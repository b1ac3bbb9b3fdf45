/*
 * Static access to one SharedPreferences file, bound lazily to the running application's context.
 * Every reader and writer goes through preferences(), which binds on first use and rebinds when
 * App.getAppContext() returns a different context. That makes an explicit init optional.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences file. Missing values read as "" (strings), false,
 * -1 (longs, "never") and 0 (ints).
 */
public final class Prefs {
    private static SharedPreferences prefs;
    /**
     * The context the current prefs came from. preferences() compares it to detect a new
     * application.
     */
    private static Context bound;

    public static synchronized void init(Context context) {
        // The application context is used so that no Activity passed in stays referenced.
        bound = context.getApplicationContext();
        prefs = bound.getSharedPreferences("key_prefs", Context.MODE_PRIVATE);
    }

    /** The running application's context. */
    public static Context appContext() {
        Context context = App.getAppContext();
        // Falls back to the context from the last init when App has none.
        return context != null ? context : bound;
    }

    /** Bound to the running application's file (a new application, as under tests, rebinds). */
    private static synchronized SharedPreferences preferences() {
        Context current = appContext();
        // Rebinding needs a context from App.getAppContext() or an earlier init. On first use, one
        // of them must supply it.
        if (prefs == null || (current != null && current != bound)) {
            init(current);
        }
        return prefs;
    }

    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static long getLong(String key) {
        return preferences().getLong(key, -1L);
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static boolean contains(String key) {
        return preferences().contains(key);
    }

    /** Stores by the value's type: Integer, Long, Boolean, anything else as its string. */
    public static void put(String key, Object value) {
        // For example, put("n", 5) stores an int that getInt reads, put("n", 5L) a long for
        // getLong, and put("n", 2.5) the string "2.5".
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // A null value goes through putString as null, which SharedPreferences treats as a
            // removal, so getString reads "" afterwards.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
