/*
 * Receives the result of a JavaScript evaluation and reloads the WebView when that result is "0",
 * setting the activity's reloadPending flag just before the reload.
 */
package app.web;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import info.acgknow.app.MainActivity;

public final class ReloadOnResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView      webView;

    public ReloadOnResultCallback(MainActivity activity, String url, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object result) {
        MainActivity act = activity;
        WebView wv = webView;
        String val = (String)result;
        // evaluateJavascript reports JSON, so a script returning the number 0 arrives as "0". A
        // string "0" would arrive quoted and would not match.
        if ("0".equals(val)) {
            act.reloadPending = true;
            wv.reload();
        }
    }
}
