/*
 * Keeps a static favourites list and implements a Parcelable result receiver. addFavorite orders
 * entries by each entry's favourite value from the account vault and refuses when eight are
 * already listed. Every change rewrites the comma-joined list under the "favorites" preference.
 * The receiver writes a lazily created binder stub into a parcel, and the reading side wraps that
 * binder. Results sent to the stub reach onReceiveResult directly or through a Handler as a
 * ResultTask. ResultTask also holds static JSON-merge and SHA-256 hex helpers.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import android.support.v4.os.IResultReceiver;

import com.telteno.key.internal.pojo.Entry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {

    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        public final ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        public final ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    public static ArrayList<String> favorites;
    boolean isCreated = false;
    Handler handler = null;
    IResultReceiver resultReceiver;

    /**
     * Returns a position as a string, or null. On an empty list the service is appended and "1"
     * returned. An entry with favourite value 0 is appended and the new size returned. Other
     * entries go before the first favourite whose value is at least their own, and that index is
     * returned: with values [2, 5], a new 3 goes in at index 1 and returns "1". If no favourite
     * qualifies, the entry is appended. Any exception gives null, and a service already listed is
     * added again.
     */
    public static String addFavorite(String service) {
        try {
            if (favorites.size() == 0) {
                favorites.add(service);
                Prefs.put("favorites", TextUtils.join(",", favorites));
                return String.valueOf(favorites.size());
            } else {

                Entry entry = AccountManager.getInstance().vault.findEntry(service);
                if (entry.getFavorite() == 0) {

                    if (favorites.size() < 8) {
                        favorites.add(service);
                        Prefs.put("favorites", TextUtils.join(",", favorites));
                        return String.valueOf(favorites.size());
                    }
                    return null;
                }

                for (int i = 0; i < favorites.size(); i++) {
                    if (favorites.size() < 8) {
                        Entry favoriteEntry = AccountManager.getInstance().vault.findEntry(favorites.get(i));
                        if (entry.getFavorite() <= favoriteEntry.getFavorite()) {
                            favorites.add(i, service);
                            Prefs.put("favorites", TextUtils.join(",", favorites));
                            return String.valueOf(i);
                        }
                    } else {
                        return null;
                    }
                }

                favorites.add(service);
                Prefs.put("favorites", TextUtils.join(",", favorites));
                return String.valueOf(favorites.size());
            }

        } catch (Exception e) {
        }
        return null;
    }

    public ResultReceiver() {
    }

    /**
     * Removes only the first match and rewrites the preference only then. A null service never
     * matches.
     */
    public static void removeFavorite(String service) {
        for (int i = 0; i < favorites.size(); i++) {
            String item = favorites.get(i);
            if (item != null && item.equals(service)) {
                favorites.remove(i);
                Prefs.put("favorites", TextUtils.join(",", favorites));
                break;
            }
        }
    }

    public static boolean isFavorite(String service) {

        for (int i = 0; i < favorites.size(); i++) {
            String item = favorites.get(i);
            if (item != null && item.equals(service)) {
                return true;
            }
        }
        return false;
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The stub is created once under the lock and then reused, so every parcel written from this
     * object carries the same binder.
     */
    public void writeToParcel(Parcel out, int flags) {
        synchronized (this) {
            if (this.resultReceiver == null) {
                this.resultReceiver = new BinderStub();
            }
            out.writeStrongBinder(this.resultReceiver.asBinder());
        }
    }

    /**
     * A null binder leaves resultReceiver null. In the same process queryLocalInterface returns
     * the original stub; otherwise Stub.asInterface wraps the binder in a proxy.
     */
    ResultReceiver(Parcel in) {
        IInterface receiver;
        IBinder binder = in.readStrongBinder();
        if (binder == null) {
            receiver = null;
        } else {
            receiver = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            receiver = (receiver == null || !(receiver instanceof IResultReceiver))
                    ? IResultReceiver.Stub.asInterface(binder)
                    : (IResultReceiver) receiver;
        }
        this.resultReceiver = (IResultReceiver) receiver;
    }

    final class BinderStub extends IResultReceiver.Stub {
        BinderStub() {
        }

        /**
         * handler starts as null, so by default onReceiveResult runs directly on the calling
         * thread. When a handler is set, the result runs on that handler's thread instead.
         */
        public final void send(int resultCode, Bundle resultData) {
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(new ResultTask(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    public final class ResultTask implements Runnable {
        int resultCode;
        Bundle resultData;

        ResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public final void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }

        ResultTask() {
        }

        /**
         * Keys missing from target are added, and existing non-object values are replaced only
         * when overwrite is true. Objects are merged recursively, and target.getJSONObject throws
         * JSONException if target's value is not an object. The result is true if anything changed
         * at any depth. For example, {"a":1,"b":{"c":2}} merged into {"a":0,"b":{}} without
         * overwrite keeps a as 0, adds c and returns true.
         */
        public static boolean mergeJson(JSONObject source, JSONObject target, boolean overwrite) throws JSONException {
            boolean mergeRequired = false;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = source.get(key);
                if (target.has(key)) {
                    if (value instanceof JSONObject) {
                        boolean needMerge = mergeJson((JSONObject) value, target.getJSONObject(key), overwrite);
                        // Equivalent to mergeRequired = needMerge || mergeRequired, so an earlier
                        // change is never lost.
                        if (needMerge || mergeRequired) {
                            mergeRequired = true;
                        } else {
                            mergeRequired = false;
                        }
                    } else if (overwrite) {
                        target.put(key, value);
                        mergeRequired = true;
                    }
                } else {
                    target.put(key, value);
                    mergeRequired = true;
                }
            }
            return mergeRequired;
        }

        /**
         * Hashes data1 + data2, encoded with the default charset, into 64 lowercase hex
         * characters. If SHA-256 is unavailable, the empty string is returned.
         */
        public static String sha256Hex(String data1, String data2) {
            String data = data1 + data2;
            String hex = "";
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(data.getBytes());
                byte[] result = sha256.digest();

                StringBuilder hexString = new StringBuilder();
                for (byte b : result) {
                    // The & 255 maps the signed byte to 0..255, so -1 prints as "ff". Locale.US
                    // keeps the digits ASCII.
                    hexString.append(String.format(Locale.US, "%02x", b & 255));
                }
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                Log.getStackTraceString(e);
                return hex;
            }


        }
    }

}
