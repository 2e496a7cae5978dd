/*
 * Carries one main-thread action chosen by mode, with owner and arg cast to the types that mode
 * needs. An owner of the wrong type throws ClassCastException, and any other mode does nothing.
 */
package tasks;

import android.net.Uri;
import android.webkit.WebView;

import app.web.MainWebViewClient;
import app.web.ReloadOnResultCallback;
import app.web.WebBridge;

import info.acgknow.app.MainActivity;

/**
 * Main-thread work posted by a MainWebViewClient or a WebBridge. Mode 2 reloads the page whose
 * cached copy a background refresh changed, 6 saves the data URL that a page script read, 7 reloads
 * a page of the home host whose body is still empty.
 */
public final class ReloadRunnable implements Runnable {
    public final Object owner;
    public final int mode;
    public final Object arg;

    public ReloadRunnable(Object owner, int mode, Object arg) {
        this.owner = owner;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                // The fresh copy is already in the cache, so the reload needs no second fetch.
                MainActivity act = ((MainWebViewClient) owner).activity;
                WebView wv = act.currentWebView();
                // arg is the refreshed URL. Nothing happens if the current WebView has moved to
                // another page.
                if (wv != null && arg.equals(wv.getUrl())) {
                    act.skipBackgroundRefresh = true;
                    wv.reload();
                }
                return;
            }
            case 6:
                ((WebBridge) owner).activity.saveImageFromDataUrl((String) arg);
                return;
            case 7: {
                MainActivity act = ((MainWebViewClient) owner).activity;
                WebView view = (WebView) arg;
                String url = view.getUrl();
                // Pages of other hosts are never checked. The script yields 1 when the body has
                // non-blank markup and 0 when it is missing or blank, and ReloadOnResultCallback
                // receives that result.
                if (url != null && MainActivity.hostMatches(Uri.parse(url).getHost(), act.homeHost)) {
                    view.evaluateJavascript("(document.body&&document.body.innerHTML.trim().length)?1:0",
                            new ReloadOnResultCallback(act, url, view));
                }
                return;
            }
        }
    }
}
