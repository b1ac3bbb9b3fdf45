package app.core;

import android.os.AsyncTask;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The main screen's vault sync: uploads the stored vault blob ("records") under the account token
 * to the backend, then posts BusEvents.SyncEvent "syncnoerror", or "syncupdateerror" when the
 * upload fails.
 */
final class VaultSyncMainActivity extends AsyncTask<Void, Void, String> {
    private final MainActivity activity;

    VaultSyncMainActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = AccountManager.getInstance().token;
        String blob = Prefs.getString("records");
        if (token == null || token.isEmpty() || blob.isEmpty()) {
            return "syncnoerror";
        }
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), blob);
            return HttpClient.getBackendApi().uploadVault(token, body).execute().isSuccessful()
                    ? "syncnoerror" : "syncupdateerror";
        } catch (Exception e) {
            CrashReporter.report(e);
            return "syncupdateerror";
        }
    }

    @Override
    protected void onPostExecute(String action) {
        BusProvider.getInstance().post(new BusEvents.SyncEvent(action));
    }
}
