/*
 * Shows the chosen operator's login page in a WebView after wiping cookies, cache, history and
 * form data. LoginWebViewClient watches each page start for a redirect to 127.0.0.1. That redirect
 * carries either an error, which is shown as a toast, or a shared_secret token, which is sent to
 * the backend for adoption. adoptionInProgress, shared with AdoptionCallback, lets only one
 * adoption request be in flight; AdoptionCallback clears it on error. Completion arrives as an
 * ItemSavedEvent on the event bus, which the fragment receives only between onResume and onPause.
 * It then stores the operator and opens either account setup or NewUserFragment.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.http.TokenAdoptionRequest;
import com.telteno.key.internal.pojo.ServiceProvider;

public final class OperatorLoginFragment extends BaseFragment {

    public static final String TAG = HomeActivity.class.getName();
    private String operatorName;
    private boolean finishedLoading = false;
    /**
     * Package-private so AdoptionCallback and LoginWebViewClient can toggle it.
     */
    ProgressBar progressBar;
    /**
     * AdoptionCallback clears the cache, history and form data of this view and then sets the
     * field to null on success.
     */
    WebView webView;
    /**
     * Set when an adoption request is enqueued and cleared by AdoptionCallback.onError. It stops a
     * repeated page start on the same redirect from sending a second request.
     */
    boolean adoptionInProgress = false;
    private FrameLayout container;
    private String url;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operator_login, container, false);

        if (this.activity.getSupportActionBar() != null) {
            this.activity.getSupportActionBar().show();
            this.activity.findViewById(R.id.toolbar_back).setVisibility(View.VISIBLE);
        }

        // Optional attribution id, appended to the provider URL when non-empty.
        String attributionId = Prefs.getString("referral_activate");

        Bundle args = getArguments();
        // newInstance leaves out this key for a null or empty name, so operatorName can be null
        // here and the URL stays unset.
        operatorName = args.getString("operatorname");

        if (operatorName != null && !operatorName.isEmpty()) {
            ServiceProvider provider = ReferralStore.getInstance().find(operatorName);
            // With no matching provider, no view is returned and the WebView setup below is
            // skipped.
            if (provider == null) return null;
            url = provider.getProviderUrl();
            if (attributionId != null && !attributionId.isEmpty()) {
                // Appended with "&", which expects the provider URL to already carry a query
                // string.
                url += "&attribution_id=" + attributionId;
            }
        }

        webView = view.findViewById(R.id.login_webview);
        progressBar = view.findViewById(R.id.progress_login);
        this.container = view.findViewById(R.id.frame_login_container);

        String title = getActivity().getResources().getString(R.string.operator_login_title);

        // The action bar title is replaced only when the resource string is non-empty.
        if (!title.isEmpty()) {
            this.activity.getSupportActionBar().setTitle(title);
        }

        WebSettings settings = webView.getSettings();

        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(true);
        // These two settings are applied only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setLightTouchEnabled(true);
            settings.setSavePassword(false);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and later use the asynchronous removeAllCookies with no completion callback;
        // older versions use the synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // Together with the cookie wipe, this keeps a previous operator session from carrying into
        // this login.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        webView.setWebViewClient(new LoginWebViewClient());

        // Shown until the first onPageStarted hides it.
        progressBar.setVisibility(View.VISIBLE);

        webView.loadUrl(url);

        return view;
    }

    @Override
    public final String getTitle(Context context) {

        return context.getResources().getString(R.string.operator_login_title);
    }

    /**
     * Otto delivers this only while the fragment is registered, between onResume and onPause.
     */
    @Subscribe
    public final void onAdoptionComplete(ItemSavedEvent event) {
        progressBar.setVisibility(View.GONE);
        this.activity.setResult(Activity.RESULT_OK);

        // NewUserFragment reads this key to choose the operator icon.
        Prefs.putString("referral_stored", operatorName);
        ServiceProvider operator = ReferralStore.getInstance().find(operatorName);
        if (operator != null) {
            Analytics.track(new AnalyticsEvent.Event("key", operator.getTenantId(), "en"));
        }
        // Without an account, the flow continues to account setup and this activity finishes.
        // Otherwise the login fragment is popped synchronously before NewUserFragment is shown.
        if (!AccountManager.getInstance().hasAccount()) {
            startActivity(new Intent(getActivity(), AccountSetupActivity.class));
            this.activity.finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            this.activity.showFragment(new NewUserFragment());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so events posted while paused are
        // not delivered here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    public static OperatorLoginFragment newInstance(String operatorname) {
        OperatorLoginFragment fragment = new OperatorLoginFragment();
        Bundle args = new Bundle();
        // A null or empty name leaves the arguments bundle empty.
        if (operatorname != null && !operatorname.isEmpty()) {
            args.putString("operatorname", operatorname);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Intercepts navigation to handle the first load on the account host and the final loopback
     * redirect that carries the login result.
     */
    final class LoginWebViewClient extends WebViewClient {

        private OperatorLoginFragment fragment;
        /**
         * Limits the explicit reload on the account host to the first navigation there.
         */
        private boolean redirected;

        LoginWebViewClient() {
            this.redirected = false;
            fragment = OperatorLoginFragment.this;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // Only the first navigation to the account host is loaded directly and given focus;
            // later ones just fall through.
            if ("account.vault.example".equalsIgnoreCase(uri.getAuthority()) && !redirected) {
                view.loadUrl(url);

                view.requestFocus();
                redirected = true;
            }
            // Returning false lets the WebView carry on loading the URL itself.
            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Uri uri = Uri.parse(url);

            if ("account.vault.example".equalsIgnoreCase(uri.getAuthority()) && !redirected) {
                view.loadUrl(url);

                view.requestFocus();
                redirected = true;
            }
            return false;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hidden on every page start; it is shown again only when an adoption request is sent.
            fragment.progressBar.setVisibility(View.GONE);

            Uri uri = Uri.parse(url);
            // The operator login ends with a redirect to the loopback address carrying the result
            if ("127.0.0.1".equals(uri.getAuthority())) {
                String errorCode = uri.getQueryParameter("error_code");

                // An error_code present means the login failed; only a toast with
                // error_description is shown, and no adoption is attempted.
                if (errorCode != null) {
                    String errorDescription = uri.getQueryParameter("error_description");

                    Toast.makeText(getActivity(), "Server error: " + errorDescription, Toast.LENGTH_SHORT).show();
                } else {
                    String token = uri.getQueryParameter("shared_secret");
                    String uuid = uri.getQueryParameter("uuid");

                    // A redirect without shared_secret, or one seen while a request is already in
                    // flight, is ignored.
                    if (token != null && !fragment.adoptionInProgress) {
                        fragment.adoptionInProgress = true;
                        // The WebView is hidden while the token is exchanged, so the user sees
                        // only the progress bar.
                        fragment.webView.setVisibility(View.INVISIBLE);
                        AccountManager accountManager = AccountManager.getInstance();
                        String operator = fragment.operatorName;
                        AdoptionCallback callback = new AdoptionCallback(fragment);
                        TokenAdoptionRequest request = new TokenAdoptionRequest();
                        request.setToken(token);
                        request.setVer(AppVersion.getVersion());
                        // The request is enqueued asynchronously, and the fragment's
                        // AdoptionCallback is handed to TokenAdoptionCallback with the operator
                        // name.
                        HttpClient.getBackendApi().operatorTokenAdopt(request).enqueue(new TokenAdoptionCallback(accountManager, callback, operator));
                        fragment.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    }


}
