// Stand-in for the part of the WebView engine that Robolectric's WebView leaves out: a page load
// that asks the app's clients for the page and reports its progress, as Android's WebView does.
package info.acgknow.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public final class PageLoad implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;

    public PageLoad(String url, String method, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.method = method;
        this.mainFrame = mainFrame;
    }

    /** Loads the view's current URL through its clients and returns what the app served for it. */
    public static WebResourceResponse open(MainActivity activity, WebView view) {
        String url = view.getUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(view, new PageLoad(url, "GET", true));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, url);
        Start.settle(activity);
        return response;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return mainFrame;
    }

    /**
     * Always false in this stub, while Android's WebView reports true when a request follows a
     * server redirect.
     */
    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return mainFrame;
    }

    @Override
    public String getMethod() {
        return method;
    }

    /**
     * Always empty here, unlike Android's WebView, which passes the request's headers.
     */
    @Override
    public Map<String, String> getRequestHeaders() {
        return new HashMap<>();
    }
}
