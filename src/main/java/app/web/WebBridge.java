/*
 * Object exposed to page scripts whose methods report login state, image saves and sidebar changes
 * back to the main activity. Script calls arrive on a background thread, so each method hands its
 * UI work to the main looper through UiStateTask or ReloadRunnable.
 */
package app.web;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import info.acgknow.app.MainActivity;
import tasks.ReloadRunnable;

public final class WebBridge
{
    public final MainActivity activity;
    public WebBridge(MainActivity activity)
    {
        this.activity = activity;
    }
    @JavascriptInterface
    public void checkLoginCookie() {
        // WebView methods must be called on the main thread, so a call from the bridge thread
        // runs again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::checkLoginCookie);
            return;
        }
        WebView currentWebView = activity.currentWebView();
        // With no current web view there is nothing to check.
        if (currentWebView == null) return;
        
        String url = currentWebView.getUrl();
        // The prefix test admits both http and https pages. A host that fails hostMatches against
        // homeHost, or a URL that can't be parsed, ends the check; when homeHost is null, any host
        // passes.
        if (url != null && url.startsWith("http")) {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (activity.homeHost != null && host != null && !MainActivity.hostMatches(host, activity.homeHost)) {
                    return; // not the site's own host
                }
            } catch (Exception e) {
                return;
            }
            String cookies = CookieManager.getInstance().getCookie(url);
            boolean isLoggedIn = cookies != null && cookies.contains("wordpress_logged_in");
            // A reload is posted only when the cookie-derived state differs from the stored one,
            // so repeated calls on an unchanged session do nothing.
            if (isLoggedIn != activity.loggedIn) {
                new Handler(Looper.getMainLooper()).post(new UiStateTask(this, isLoggedIn, 1));
            }
        }
    }

    @JavascriptInterface
    public void saveImage(String url) {
        new Handler(Looper.getMainLooper()).post(new ReloadRunnable(this, 6, url));
    }

    @JavascriptInterface
    public void setSidebarOpen(boolean open) {
        // The field is set at once, while the refresh toggle waits for the main thread;
        // ScrollListener reads the same field on later scrolls.
        activity.sidebarOpen = open;
        new Handler(Looper.getMainLooper()).post(new UiStateTask(this, open, 0));
    }
}
