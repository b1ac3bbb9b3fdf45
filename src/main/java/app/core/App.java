/*
 * Sets up the application process. attachBaseContext installs secondary dex files first. onCreate
 * then keeps the application context in a static field, starts InitTask in the background and, on
 * the calling thread, creates AccountManager and initializes CryptoService. InitTask loads
 * preferences, converts the stored favorites list, prepares the entry store and analytics, and on
 * older platforms adds TLS 1.2 support. The task and the rest of onCreate run at the same time, so
 * neither can rely on the other having finished.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.nulabinc.zxcvbn.Zxcvbn;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Set once in onCreate, so getAppContext returns null if it is called before that.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public void onCreate() {
        super.onCreate();
        appContext = this;
        InitTask initTask = new InitTask(this);
        initTask.execute();

        try {
            // If creating the account manager throws, the error is reported and onCreate returns
            // before CryptoService.init, so crypto is never initialized.
            AccountManager.getInstance();
        } catch (Exception ex) {
            CrashReporter.report(ex);
            return;
        }

        try {
            CryptoService.init(appContext);
        } catch (Exception ex) {
            CrashReporter.report(ex);
        }

    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // On a failure the exception is rethrown as a RuntimeException, which stops startup. A
        // null ApplicationInfo returns quietly without installing anything.
        if (!MultiDexInstaller.installed) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
                throw new RuntimeException(new StringBuilder().append("MultiDex installation failed. SDK ").append(Build.VERSION.SDK_INT).append(" is unsupported. Min SDK version is 4.").toString());
            } else {
                try {
                    ApplicationInfo applicationInfo = MultiDexInstaller.getApplicationInfo(this);
                    if (applicationInfo == null) {
                        return;
                    }

                    MultiDexInstaller.install(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir), "secondary-dexes", "");
                } catch (Exception ex) {
                    throw new RuntimeException(new StringBuilder().append("MultiDex installation failed (").append(ex.getMessage()).append(").").toString());
                }
            }
        }
    }

    static final class InitTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        @Override
        protected final Void doInBackground(final Void[] params) {
            return this.initializeApp();
        }

        public InitTask(final Context context) {
            this.context = context;
        }

        /**
         * All steps share one try block, so the first exception is reported and every later step
         * is skipped, including the TLS setup and the tracking event.
         */
        private Void initializeApp() {
            try {
                Prefs.init(context);
                FingerprintKeyStore.init(context);
                AppVersion.set(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                String stored = Prefs.getString("favorites");
                // Converts a JSON object keyed "0" to "7" into a comma-joined list. For example,
                // {"0":"a","3":"b"} gives [a, b], which is written back as "a,b". A value that is
                // not a JSON object, such as "a,b", is split on commas instead.
                if (!stored.isEmpty()) {

                    try {
                        JSONObject json = new JSONObject(stored);
                        ResultReceiver.favorites = new ArrayList<>();

                        for (int i = 0; i < 8; ++i) {
                            String id = json.optString(String.valueOf(i));
                            if (!id.isEmpty()) {
                                ResultReceiver.favorites.add(id);
                            }
                        }

                        Prefs.put("favorites", TextUtils.join(",", ResultReceiver.favorites));
                    } catch (JSONException ex) {
                        // Not JSON: stored as a comma-separated list
                        ResultReceiver.favorites = new ArrayList<>(Arrays.asList(stored.split(",")));
                    }
                } else {
                    ResultReceiver.favorites = new ArrayList<>();
                }

                // These guards keep a store and estimator that already exist, so running the task
                // again does not replace them.
                if (EntryStore.instance == null) {
                    EntryStore.init(context);
                }
                if (EntryStore.zxcvbn == null) {
                    EntryStore.zxcvbn = new Zxcvbn();
                }
                Analytics.init(context);
                Analytics.setEnabled(Prefs.getBoolean("sendStats"));
                Analytics.setUrl("https://upstream.example/");
                String deviceKey = DeviceCheck.getDeviceKey();
                stored = Prefs.getString("referral_stored");
                // An empty referral value, or one ReferralStore cannot find, is replaced by a
                // fixed default. A value that is found is kept.
                if (stored.isEmpty()) {
                    Prefs.put("referral_stored", "telteno");
                } else if (ReferralStore.getInstance().find(stored) == null) {
                    Prefs.put("referral_stored", "telteno");
                }

                // On API 19 and below, failures of the TLS probe or of the provider install are
                // only reported, and startup goes on without them.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    try {
                        SSLContext.getInstance("TLSv1.2");
                    } catch (NoSuchAlgorithmException ex) {
                        CrashReporter.report(ex);
                    }

                    try {
                        TlsProvider.install(context.getApplicationContext());
                    } catch (CryptoInitException ex) {
                        CrashReporter.report(ex);
                    } catch (InstallException ex) {
                        CrashReporter.report(ex);
                    }
                }

                Analytics.track(new AnalyticsEvent.Event("key", deviceKey, "en"));
            } catch (Exception ex) {
                new ErrorLogger(this);
                ex.getLocalizedMessage();
                CrashReporter.report(ex);
            }

            return null;
        }
    }
}
