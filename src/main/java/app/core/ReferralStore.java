/*
 * Parses the bundled partner list once into a singleton map keyed by name, resolving each icon
 * name to a drawable id. find matches names case-insensitively, and getReferralCode maps a tenant
 * id back to its name. Both scan in file order.
 */
package app.core;

import android.content.Context;

import com.telteno.key.internal.pojo.ServiceProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * The partners the app knows, by referral name (res/raw/referrals.json shipped with the app):
 * tenant id, title, login url, icon and colour. Lookups ignore case; an unknown name gives null.
 */
public final class ReferralStore {
    private static ReferralStore instance;
    /**
     * Insertion order is file order, so the case-insensitive scans return the first matching
     * partner in the file.
     */
    public final LinkedHashMap<String, ServiceProvider> referrals = new LinkedHashMap<>();

    public static synchronized ReferralStore getInstance() {
        if (instance == null) {
            // A null context yields an empty store, and that store is the one kept for later
            // calls.
            instance = new ReferralStore(Prefs.appContext());
        }
        return instance;
    }

    ReferralStore(Context context) {
        if (context == null) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(com.telteno.key.R.raw.referrals);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole stream one token. An empty file makes next()
            // throw, which the catch below handles.
            JSONArray list = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject partner = list.getJSONObject(i);
                // getIdentifier gives 0 when no drawable has that name.
                int icon = context.getResources().getIdentifier(partner.getString("icon"), "drawable", context.getPackageName());
                // A repeated name replaces the earlier value but keeps the earlier position.
                referrals.put(partner.getString("name"), new ServiceProvider(partner.getString("name"), partner.getString("tenantId"),
                        partner.getString("title"), partner.getString("url"), icon, partner.getString("color")));
            }
        } catch (Exception e) {
            // Any parse failure stops the loop. Partners read before it stay in the map.
            CrashReporter.report(e);
        }
    }

    public ServiceProvider find(String name) {
        if (name == null) {
            return null;
        }
        for (String key : referrals.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return referrals.get(key);
            }
        }
        return null;
    }

    /** The referral name of the partner with this tenant id, or null. */
    public String getReferralCode(String tenantId) {
        for (String key : referrals.keySet()) {
            // A null tenantId never matches, so the result is null.
            if (referrals.get(key).getTenantId().equalsIgnoreCase(tenantId)) {
                return key;
            }
        }
        return null;
    }
}
