/*
 * Start screen that prepares fingerprint keys off the main thread and then routes the user. For a
 * logged-in user, campaign data from the install referrer is stored in preferences before the
 * guide or home screen opens. A remembered, unlocked session on a device without fingerprint
 * support goes straight to the main screen with the decrypted master password; everyone else goes
 * to login. Every route that opens a screen finishes this activity.
 */
package com.telteno.key.mainscreens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.telteno.key.R;

import app.core.AccountManager;
import app.core.Analytics;
import app.core.BaseActivity;
import app.core.FingerprintKeyStore;
import app.core.GuideActivity;
import app.core.HomeActivity;
import app.core.LoginActivity;
import app.core.MainActivity;
import app.core.Prefs;
import app.core.ReferralStore;
import app.core.ReferrerClient;
import app.core.ReferrerClientImpl;
import app.core.ReferrerListener;

public class ActivityMain extends BaseActivity {

    @Override
    public int getContentView() {
        return R.layout.activity_start;
    }

    @Override
    public void loadContentViews() {
        final ActivityMain activity = this;
        // Routing runs in onPostExecute on the main thread, so no screen starts before ensureKeys
        // returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void[] params) {
                FingerprintKeyStore.ensureKeys();
                return null;
            }

            @Override
            protected final void onPostExecute(Void unused) {
                routeFromSplash(activity);
                Analytics.trackStartView();
            }
        }.execute();
    }

    /**
     * Routes to the initialisation activities required by the app.
     */
    static void routeFromSplash(final ActivityMain activity) {
        // In this branch navigation waits for the referrer callback, so the process id below is
        // stored before the next screen opens. In the other branches it is stored after
        // startActivity and finish.
        if (AccountManager.getInstance().isLoggedIn()) {
            // Handle referrer cookie
            Context context = new ReferrerClient.Builder(activity, (byte) 0).context;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            final ReferrerClient referrerClient = new ReferrerClientImpl(context);
            referrerClient.startConnection(new ReferrerListener() {
                @Override
                public final void onReferrerResult(final int responseCode) {
                    // Only code 0 reads the referrer and ends the connection. Other codes skip
                    // both, but the guide or home screen still opens.
                    switch (responseCode) {
                        case 0: {
                            try {
                                // A RemoteException only skips storing referral data;
                                // endConnection still runs.
                                handleInstallReferrer(referrerClient.getInstallReferrer().bundle.getString("install_referrer"));
                            } catch (RemoteException e) {
                                // Ignored
                            }
                            referrerClient.endConnection();
                            break;
                        }
                        default:
                            break;
                    }
                    openGuideOrHome(activity);
                }
            });
        } else if (Prefs.contains("rememberMe") && Prefs.getString("locked").isEmpty() && !FingerprintKeyStore.isSupportedDevice()) {
            String masterPassword = FingerprintKeyStore.decrypt(Prefs.getString("master_password"));
            if (masterPassword != null && !masterPassword.isEmpty()) {
                Intent mainIntent = new Intent(activity, MainActivity.class);
                mainIntent.putExtra("isloaded", false);
                mainIntent.putExtra("masterpassword", masterPassword);
                activity.startActivity(mainIntent);
                activity.finish();
            } else {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        }
        Prefs.put("app_process_id", Process.myPid());
    }

    /**
     * Handle install referrer cookie
     */
    static void handleInstallReferrer(final String referralData) {
        // Parse and handle campaign data
        String campaignParams = null;
        // If decoding fails, campaignParams stays null and nothing is stored. Decoding turns each
        // '+' into a space, which the sanitising step below turns back into '+'.
        try {
            campaignParams = URLDecoder.decode(referralData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }
        if (campaignParams != null && !campaignParams.isEmpty()) {
            // The "?" prefix makes the parameters the query of a relative URI, so
            // getQueryParameter can read them.
            Uri campaignUri = Uri.parse("?" + campaignParams);
            String source;
            String externalId;
            try {
                source = campaignUri.getQueryParameter("utm_source");
                externalId = campaignUri.getQueryParameter("utm_content");
            } catch (UnsupportedOperationException e) {
                return;
            }
            // Handle source value
            if (source != null && !source.isEmpty()) {
                // Store only if the referral is known
                if (ReferralStore.getInstance().find(source) != null) {
                    Prefs.put("referral_stored", source);
                }
            }
            // Handle content value
            if (externalId != null && !externalId.isEmpty()) {
                // Sanitize
                externalId = externalId.replace("_", "").replace("pid-", "").replace("aid-", "").replace(" ", "+");
                // Example: "pid-abc aid-42" becomes "abc 42", then "abc+42", which splits into
                // tenant "abc" and value "42".
                String[] tenantApp = externalId.split("\\+");
                // Check length just in case
                if (tenantApp.length >= 2) {
                    // Find the referral key matching the tenant ID
                    ReferralStore referralStore = ReferralStore.getInstance();
                    String referral = null;
                    // The first case-insensitive tenant match wins. It overwrites any referral
                    // stored from utm_source above.
                    for (final String key : referralStore.referrals.keySet()) {
                        if (referralStore.referrals.get(key).getTenantId().equalsIgnoreCase(tenantApp[0])) {
                            referral = key;
                            break;
                        }
                    }
                    // Store referral data
                    if (referral != null && !referral.isEmpty()) {
                        Prefs.put("referral_stored", referral);
                    }
                    // Stored whenever there are two parts, even if no tenant matched.
                    Prefs.put("referral_activate", tenantApp[1]);
                }
            }
        }
    }

    /**
     * Opens the Guide activity or the Home activity depending on the stored user guide flag.
     */
    static void openGuideOrHome(final ActivityMain activity) {
        if (Prefs.getString("user_guide").isEmpty()) {
            activity.startActivity(new Intent(activity, GuideActivity.class));
            activity.finish();
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            activity.finish();
        }
    }

    @Override
    public String getUpstreamViewName() {
        return "Start view";
    }

}
