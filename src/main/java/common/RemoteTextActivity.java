package common;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.telteno.key.R;
import com.telteno.key.internal.http.HttpClient;

import java.io.IOException;

import app.core.BaseActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A screen that shows a text document fetched from the server (the terms). Subclasses start a
 * LoadTextTask with the document's url in loadContentViews.
 */
public abstract class RemoteTextActivity extends BaseActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_remote_text;
    }

    /** Fetches the text in the background and shows it; an error shows something_went_wrong. */
    public static class LoadTextTask extends AsyncTask<Void, Void, String> {
        private final RemoteTextActivity activity;
        private final String url;

        public LoadTextTask(RemoteTextActivity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The document keeps its path; its host is the server HttpClient uses (setting "server_url").
            String address = HttpClient.getBaseUrl() + Uri.parse(url).getPath().substring(1);
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(address).build()).execute()) {
                return response.isSuccessful() ? response.body().string() : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView textView = activity.findViewById(R.id.remote_text);
            if (text == null) {
                textView.setText(R.string.something_went_wrong);
            } else {
                textView.setText(text);
            }
        }
    }
}
