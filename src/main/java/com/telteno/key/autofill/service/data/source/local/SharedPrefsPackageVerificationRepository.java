/*
 * Pins each client package to its signing certificates. The first call for a package stores a hash
 * of its signatures in private shared preferences, and every later call compares the current hash
 * with the stored one.
 */
package com.telteno.key.autofill.service.data.source.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.telteno.key.autofill.service.data.source.PackageVerificationDataSource;
import com.telteno.key.autofill.service.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps each client package's certificate hash (SHA-256 of each signature) in shared preferences. */
public class SharedPrefsPackageVerificationRepository implements PackageVerificationDataSource {

    private static SharedPrefsPackageVerificationRepository sInstance;

    private final Context mContext;
    private final SharedPreferences mSharedPrefs;

    private SharedPrefsPackageVerificationRepository(Context context) {
        mContext = context;
        mSharedPrefs = context.getSharedPreferences("package_signatures", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefsPackageVerificationRepository getInstance(Context context) {
        // The instance is keyed on the application context, so callers passing different
        // activities share one instance.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SharedPrefsPackageVerificationRepository(appContext);
        }
        return sInstance;
    }

    @Override
    public boolean putPackageSignatures(String packageName) {
        String hash;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            List<String> hashes = new ArrayList<>();
            // Each signature gives 64 upper-case hex digits (32 SHA-256 bytes). The hashes are
            // sorted and then joined, so two signatures give the same 128 characters in whatever
            // order the package manager lists them.
            for (Signature signature : packageInfo.signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    hex.append(String.format("%02X", b));
                }
                hashes.add(hex.toString());
            }
            Collections.sort(hashes);
            hash = String.join("", hashes);
        } catch (Exception e) {
            Util.logw("Error getting hash for %s: %s", packageName, e);
            return false;
        }
        String stored = mSharedPrefs.getString(packageName, null);
        if (stored == null) {
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value for the next call.
            mSharedPrefs.edit().putString(packageName, hash).apply();
            return true;
        }
        // This is an exact string match, so adding, removing or changing any signature makes it
        // false.
        return stored.equals(hash);
    }
}
