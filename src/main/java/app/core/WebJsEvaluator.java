/*
 * Runs JavaScript in an offscreen WebView that blocks network loads and exposes a bridge object
 * built around the given callback. The view starts on about:blank. evaluate sends code as a
 * javascript: URL below API 19 and through evaluateJavascript otherwise.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint({"SetJavaScriptEnabled"})
public final class WebJsEvaluator implements ScriptEvaluator {
    private WebView webView;

    @SuppressLint({"AddJavascriptInterface"})
    public WebJsEvaluator(final Context context, final JsCallback callback) {
        this.webView = new WebView(context);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkLoads(true);

        if (Build.VERSION.SDK_INT >= 17) {
            WebSettings.getDefaultUserAgent(context);
        }

        this.webView.addJavascriptInterface(new ScriptBridge.JsInterface(callback), "evgeniiJsEvaluator");
        this.webView.loadUrl("about:blank");
    }

    public final void evaluate(final String code) {
        // Below API 19 evaluateJavascript does not exist, so the code goes to loadUrl as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < 19) {
            this.webView.loadUrl("javascript:" + code);
        } else {
            // The result callback is null, so the script's return value is thrown away here.
            this.webView.evaluateJavascript(code, null);
        }

    }
}
