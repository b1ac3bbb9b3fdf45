package app.core;

import android.os.AsyncTask;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.pojo.Blob;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * The main screen's vault sync: first fetches the account's blob from the backend; when one is
 * stored, AccountManager.syncBlob merges it (its saved vault comes back here to be uploaded).
 * Else uploads the stored vault blob ("records") under the account token, then posts
 * BusEvents.SyncEvent "syncnoerror", or "syncupdateerror" when the sync fails.
 */
final class VaultSyncMainActivity extends AsyncTask<Void, Void, String> {
    private final MainActivity activity;
    /** False for the upload of a merged vault (AccountManager.onBlobReady): nothing is fetched. */
    private final boolean fetch;
    private Blob fetched;

    VaultSyncMainActivity(MainActivity activity) {
        this.activity = activity;
        this.fetch = true;
    }

    VaultSyncMainActivity() {
        this.activity = null;
        this.fetch = false;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = AccountManager.getInstance().token;
        String blob = Prefs.getString("records");
        if (token == null || token.isEmpty() || blob.isEmpty()) {
            return "syncnoerror";
        }
        try {
            if (fetch) {
                Response<Blob> stored = HttpClient.getBackendApi().downloadVault(token).execute();
                if (stored.isSuccessful() && stored.body() != null) {
                    fetched = stored.body();
                    return null;
                }
            }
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
        if (action == null) {
            AccountManager.getInstance().syncBlob(fetched);
            return;
        }
        BusProvider.getInstance().post(new BusEvents.SyncEvent(action));
    }
}
