/*
 * Controls loading for the app's main WebView. It serves pages and static sub-resources from a
 * per-url disk cache with network refresh, shows offline and blank fallback pages, and routes
 * links that leave the current host. Its callbacks share state only through public fields of
 * MainActivity: shouldInterceptRequest and shouldOverrideUrlLoading set flags such as
 * postSubmitted, loginSubmitted, reloadPending and reloadDeadline, and onPageFinished consumes
 * reloadPending by reloading the WebView and clears pageLoading and preferCache. Fetched bytes are
 * written to disk by tasks on the activity's executor, while UI work is posted to the main looper.
 * After a home-host page finishes, injected scripts poll login and sidebar state through a
 * JavaScript interface, and the next two pages of a paged listing are prefetched.
 */
package app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.acgknow.app.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import tasks.ReloadRunnable;

/**
 * Every callback reads and writes fields of the owning MainActivity rather than state of its own,
 * so a flag set in one callback, for example during request interception, is consumed by a later
 * one such as onPageFinished or the next intercepted request.
 */
public final class MainWebViewClient extends WebViewClient {

    public static final int DEFAULT_MODE = 0;

    public final MainActivity activity;

    public MainWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Posts a ReloadRunnable with the value 7 to run 800 ms after each page start; it receives
        // this client and the view, so it runs on the view's thread after the page has begun.
        view.postDelayed(new ReloadRunnable(this, 7, view), 800L);
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Clearing pageLoading and preferCache here ends their one-load lifetime even when
        // shouldInterceptRequest returned early without consuming them.
        activity.swipeRefresh.setRefreshing(false);
        activity.pageLoading = false;
        activity.preferCache = false;
        // While reloadDeadline lies in the future, the WebView's own cache is skipped;
        // shouldOverrideUrlLoading sets that deadline 30 seconds ahead on logout. Afterwards the
        // WebView prefers cached copies and falls back to the network.
        if (System.currentTimeMillis() < activity.reloadDeadline) {
            view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // A new ScrollListener is attached after each finished page, replacing the previous one,
        // since a view holds a single scroll-change listener.
        view.setOnScrollChangeListener(new ScrollListener(this));
        // Reload when the login cookie of the home site changed
        if (url != null && url.startsWith("http")) {
            // Only http(s) urls are checked. Within those, only the home host is checked, or any
            // host when homeHost or the parsed host is null; a parse failure leaves changed false.
            boolean changed = false;

            try {
                String host = Uri.parse(url).getHost();
                if (activity.homeHost == null || host == null || MainActivity.hostMatches(host, activity.homeHost)) {
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // The logged-in state is the presence of the login cookie name in this url's
                    // cookie string. Comparing it with activity.loggedIn means only a transition,
                    // in either direction, sets changed.
                    boolean newState = cookies != null && cookies.contains("wordpress_logged_in");
                    if (newState != activity.loggedIn) {
                        activity.loggedIn = newState;
                        changed = true;
                    }
                }
            } catch (final Exception e) { }
            if (changed) {
                activity.reloadPending = true;
            }
        }
        // reloadPending may also have been set earlier by a login post or a logout. The reload
        // consumes it, and the early return skips script injection and prefetch for this page;
        // they run again when the reloaded page finishes.
        if (activity.reloadPending) {
            activity.reloadPending = false;
            MainActivity.reloadWebView(activity, activity.loggedIn);
            return;
        }
        // isHomeHost stays false whenever homeHost is unset or parsing throws, so a null url never
        // reaches the startsWith calls below.
        boolean isHomeHost = false;
        try {
            String host = Uri.parse(url).getHost();
            isHomeHost = (activity.homeHost != null && host != null && MainActivity.hostMatches(host, activity.homeHost));
        } catch (final Exception e) { }
        if (isHomeHost && url.startsWith("http")) {
            // The window flag keeps repeated runs on the same document from starting a second
            // timer. Every 800 ms the page asks the AndroidApp interface, when it is present, to
            // check the login cookie.
            String js = "(function(){if(window._wpcm)return;window._wpcm=true;"
                    + "setInterval(function(){if(window.AndroidApp&&AndroidApp.checkLoginCookie){AndroidApp.checkLoginCookie();}},800);})()";
            view.evaluateJavascript(js, null);
        }
        if (isHomeHost && url != null) {
            String homeUrl = activity.loadLastUrl();
            // Only pages whose url starts with the last saved home url plus "/user/" get the
            // script below.
            if (homeUrl != null && url.startsWith(homeUrl + "/user/")) {
                // The script replaces the label of the copyable bold element and strips its
                // data-clipboard-text. It swaps the matching anchor for a clone without that
                // attribute that ignores clicks and is half transparent. If the element is not in
                // the DOM yet, a MutationObserver on the body retries on every change and
                // disconnects after the first success.
                String js = "(function(){"
                        + "if(window._rebateHidden)return;"
                        + "window._rebateHidden=true;"
                        + "function hide(){"
                        + "var b=document.querySelector('.rebate-lits b[data-clipboard-tag=\"推广链接\"]');"
                        + "if(!b)return false;"
                        + "b.textContent='请通过网页端获取推广链接';"
                        + "b.removeAttribute('data-clipboard-text');"
                        + "var a=document.querySelector('.rebate-lits a[data-clipboard-tag=\"推广链接\"]');"
                        + "if(a){var n=a.cloneNode(true);n.removeAttribute('data-clipboard-text');n.style.pointerEvents='none';n.style.opacity='0.5';a.parentNode.replaceChild(n,a);}"
                        + "return true;}"
                        + "if(!hide()){var obs=new MutationObserver(function(){if(hide()){obs.disconnect();}});"
                        + "obs.observe(document.body,{childList:true,subtree:true});}"
                        + "})()";
                view.evaluateJavascript(js, null);
            }
        }
        //SidebarWatcher
        if (isHomeHost) {
            // Polls the body's mobile-navbar-show class every 200 ms and reports only changes to
            // AndroidApp.setSidebarOpen. Because last starts false, a sidebar that is closed on
            // load triggers no call.
            String sidebarJs = "(function(){"
                    + "if(window._sidebarWatcher)return;"
                    + "window._sidebarWatcher=true;"
                    + "var last=false;"
                    + "setInterval(function(){"
                    + "var open=document.body.classList.contains('mobile-navbar-show');"
                    + "if(open!==last){last=open;AndroidApp.setSidebarOpen(open);}"
                    + "},200);"
                    + "})()";
            view.evaluateJavascript(sidebarJs, null);
        }
        // Prefetch the next pages of a paged listing
        if (url != null && activity.homeHost != null && activity.isNetworkAvailable()) {
            // PAGE_PATTERN must match the whole url, and its groups 1 to 3 are taken as prefix,
            // page number and suffix. With groups "P", "3" and "S", the urls P4S and P5S are
            // checked.
            Matcher m = MainActivity.PAGE_PATTERN.matcher(url);
            if (m.matches()) {
                try {
                    String prefix = m.group(1);
                    int curPage = Integer.parseInt(m.group(2));
                    String suffix = m.group(3);
                    for (int offset = 1; offset <= 2; offset++) {
                        String prefetchUrl = prefix + (curPage + offset) + suffix;
                        File prefetchFile = activity.cacheFileFor(prefetchUrl);
                        // A missing or empty cache file queues a UiUpdateTask with the value 2 for
                        // that url, while pages already cached are skipped. A page number that
                        // fails to parse ends the prefetch through the caught exception.
                        if (!prefetchFile.exists() || prefetchFile.length() <= 0) {
                            activity.executor.execute(new UiUpdateTask(activity, prefetchUrl, 2));
                        }
                    }
                } catch (final Exception e) { }
            }
        }
    }

    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest request,
                                      final WebResourceError error) {
        // Sub-resource errors are ignored so a missing image or script does not replace the page;
        // only main-frame failures show the inline offline page.
        if (request.isForMainFrame()) {
            view.setVisibility(View.VISIBLE);
            String html = "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<style>"
                    + "body{display:flex;justify-content:center;align-items:center;height:100vh;margin:0;font-family:sans-serif;background:#fff;}"
                    + ".c{text-align:center;color:#999;}"
                    + ".icon{font-size:60px;margin-bottom:16px;}"
                    + ".t{font-size:18px;margin-bottom:8px;color:#333;}"
                    + ".s{font-size:14px;}"
                    + "</style></head><body>"
                    + "<div class='c'><div class='icon'>&#9888;</div>"
                    + "<div class='t'>网络连接失败</div>"
                    + "<div class='s'>请检查网络连接后下拉刷新重试</div></div>"
                    + "</body></html>";
            // With a null base url the WebView uses about:blank as the page's base, so the message
            // page has no link to the site.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public final void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                         final SslError error) {
        // cancel() aborts the load instead of proceeding past the certificate error. The same
        // offline page as onReceivedError is then shown, with no check of which resource raised
        // the error.
        handler.cancel();
        view.setVisibility(View.VISIBLE);
        String html = "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>"
                + "body{display:flex;justify-content:center;align-items:center;height:100vh;margin:0;font-family:sans-serif;background:#fff;}"
                + ".c{text-align:center;color:#999;}"
                + ".icon{font-size:60px;margin-bottom:16px;}"
                + ".t{font-size:18px;margin-bottom:8px;color:#333;}"
                + ".s{font-size:14px;}"
                + "</style></head><body>"
                + "<div class='c'><div class='icon'>&#9888;</div>"
                + "<div class='t'>网络连接失败</div>"
                + "<div class='s'>请检查网络连接后下拉刷新重试</div></div>"
                + "</body></html>";
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view,
                                                            final WebResourceRequest request) {
        // Sub-resources: fonts, styles and scripts go through the disk cache
        if (!request.isForMainFrame()) {
            WebResourceResponse result = null;
            try {
                String path = request.getUrl().getPath();
                if (path != null) {
                    // Matching uses the lower-cased url path only, so a query string does not hide
                    // the extension; for example, /a/b.css?v=2 counts as CSS.
                    boolean isFontFile = path.toLowerCase().endsWith(".woff2") || path.toLowerCase().endsWith(".woff") ||
                                         path.toLowerCase().endsWith(".ttf") || path.toLowerCase().endsWith(".eot") ||
                                         path.toLowerCase().endsWith(".otf");
                    boolean isCssFile = path.toLowerCase().endsWith(".css");
                    boolean isJsFile = path.toLowerCase().endsWith(".js");
                    if (isFontFile || isCssFile || isJsFile) {
                        String url = request.getUrl().toString();
                        String host = request.getUrl().getHost();
                        boolean isHomeHost = activity.homeHost != null && host != null && MainActivity.hostMatches(host, activity.homeHost);
                        boolean isCdnHost = false;
                        if (host != null) {
                            // A host counts as a CDN when it contains any of a fixed list of
                            // substrings. The list includes the generic "cdn", so any host with
                            // that text in its name is cached too.
                            isCdnHost = host.contains("cdn") || host.contains("fonts.googleapis.com") ||
                                       host.contains("fonts.gstatic.com") || host.contains("cdnjs.cloudflare.com") ||
                                       host.contains("jsdelivr.net") || host.contains("unpkg.com") ||
                                       host.contains("bootcdn.net") || host.contains("staticfile.org") ||
                                       host.contains("fontawesome") || host.contains("wp-content") ||
                                       host.contains("wp-includes");
                        }
                        if (isHomeHost || isCdnHost) {
                            // Cache files are keyed by url with the resource's extension, and the
                            // MIME type comes from the lower-cased path.
                            File cacheFile = activity.cacheFileWithExtension(url);
                            String mime = MainActivity.mimeTypeFor(path.toLowerCase());
                            // A cached copy wins. An empty file or a read error leaves result null
                            // and falls through to the network.
                            if (cacheFile.exists() && cacheFile.length() > 0) {
                                try {
                                    byte[] data = MainActivity.readFileBytes(cacheFile);
                                    result = MainActivity.createCachedResponse(mime, data);
                                } catch (Exception e) { }
                            }
                            if (result == null) {
                                // A failed or empty download leaves result null, so the WebView
                                // then loads the resource itself. A good download is returned at
                                // once while FileWriteTask with the value 1 writes it to disk on
                                // the executor.
                                byte[] remote = activity.fetchBytes(url, request.getRequestHeaders());
                                if (remote != null && remote.length > 0) {
                                    activity.executor.execute(new FileWriteTask(this, cacheFile, remote, 1));
                                    result = MainActivity.createCachedResponse(mime, remote);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) { }
            // Any exception in this branch yields null, which means normal WebView loading.
            return result;
        }
        // Main frame
        {
            // Media and downloads are left to the WebView
            String pathCheck = request.getUrl().getPath();
            // Main-frame urls ending in image, audio, video, document, archive, installer or font
            // extensions are not intercepted, so the WebView shows or downloads them itself.
            boolean isStaticCheck = false;
            if (pathCheck != null) {
                String pl = pathCheck.toLowerCase();
                isStaticCheck = pl.endsWith(".jpg") || pl.endsWith(".jpeg") || pl.endsWith(".png") || pl.endsWith(".gif") ||
                               pl.endsWith(".webp") || pl.endsWith(".svg") || pl.endsWith(".ico") || pl.endsWith(".bmp") ||
                               pl.endsWith(".mp4") || pl.endsWith(".mp3") || pl.endsWith(".wav") || pl.endsWith(".ogg") ||
                               pl.endsWith(".avi") || pl.endsWith(".mkv") || pl.endsWith(".mov") || pl.endsWith(".wmv") ||
                               pl.endsWith(".flac") || pl.endsWith(".pdf") || pl.endsWith(".doc") || pl.endsWith(".docx") ||
                               pl.endsWith(".xls") || pl.endsWith(".xlsx") || pl.endsWith(".ppt") || pl.endsWith(".pptx") ||
                               pl.endsWith(".csv") || pl.endsWith(".txt") || pl.endsWith(".zip") || pl.endsWith(".rar") ||
                               pl.endsWith(".7z") || pl.endsWith(".gz") || pl.endsWith(".tar") || pl.endsWith(".apk") ||
                               pl.endsWith(".exe") || pl.endsWith(".dmg") || pl.endsWith(".woff") || pl.endsWith(".woff2") ||
                               pl.endsWith(".ttf") || pl.endsWith(".eot") || pl.endsWith(".otf");
            }
            if (isStaticCheck) {
                return null;
            }
            // Form posts are tracked to notice logins
            if (!"GET".equals(request.getMethod())) {
                // The request body is not available here, so every non-GET request is passed back
                // with null. A POST only records flags, and loginSubmitted is also set when its
                // url contains a login-like fragment such as /login.
                if ("POST".equals(request.getMethod())) {
                    activity.postSubmitted = true;
                    String postUrl = request.getUrl().toString().toLowerCase();
                    if (postUrl.contains("wp-login") || postUrl.contains("/login") ||
                            postUrl.contains("signin") || postUrl.contains("sign-in")) {
                        activity.loginSubmitted = true;
                    }
                }
                return null;
            }
            String url = request.getUrl().toString();
            {
                // Pages on other hosts are not intercepted and reach the final return null; when
                // homeHost is unset, every host is allowed.
                boolean allowed = true;
                try {
                    String host = request.getUrl().getHost();
                    if (activity.homeHost != null && host != null &&
                        !MainActivity.hostMatches(host, activity.homeHost)) {
                        allowed = false;
                    }
                } catch (Exception e) { }
                
                if (allowed) {
                    // A cloud drive link is handed to a UiUpdateTask with the value 8 on the main
                    // looper, because this method runs on a background thread. The frame itself
                    // receives a blank page.
                    if (MainActivity.isCloudDriveUrl(url)) {
                        activity.reloadOnResume = true;
                        new Handler(Looper.getMainLooper()).post(new UiUpdateTask(activity, url, 8));
                        return MainActivity.createBlankResponse(activity);
                    }
                    // During the 30-second logout window, pages load straight from the network
                    // through the WebView. pageLoading is cleared so the branch below is not taken
                    // later.
                    if (System.currentTimeMillis() < activity.reloadDeadline) {
                        activity.pageLoading = false;
                        return null;
                    }
                    File cacheFile = activity.cacheFileFor(url);
                    final boolean hasCacheFile = cacheFile.exists() && cacheFile.length() > 0;
                    final boolean isOnline = activity.isNetworkAvailable();
                    // The first GET after a login POST flushes cookies to storage and marks a
                    // reload, which onPageFinished performs. Both flags are cleared, so this GET
                    // then takes the ordinary cache path rather than the post branch.
                    if (activity.postSubmitted && activity.loginSubmitted) {
                        activity.postSubmitted = false;
                        activity.loginSubmitted = false;
                        CookieManager.getInstance().flush();
                        activity.reloadPending = true;
                    }
                    // After any other POST, the next GET is fetched fresh and the result is cached
                    // by FileWriteTask with the value 0. On failure a stale cached copy is used,
                    // but only when online; offline goes straight to the offline page even with a
                    // cache file.
                    if (activity.postSubmitted) {
                        activity.postSubmitted = false;
                        activity.loginSubmitted = false;
                        if (isOnline) {
                            try {
                                byte[] data = activity.fetchPage(url, request.getRequestHeaders(), 0);
                                // fetchPage signals a blank result by returning the shared
                                // EMPTY_BYTES instance. The check is by identity, so a different
                                // empty array falls through instead.
                                if (data == MainActivity.EMPTY_BYTES) {
                                    return MainActivity.createBlankResponse(activity);
                                }
                                // Bodies of 500 bytes or less count as failed fetches: a 400-byte
                                // reply is neither cached nor shown, and the fallback below is
                                // used.
                                if (data != null && data.length > 500) {
                                    activity.executor.execute(new FileWriteTask(this, cacheFile, data, 0));
                                    return MainActivity.createNoCacheResponse(activity, data);
                                }
                            } catch (Exception ex) {

                            }
                            if (hasCacheFile) {
                                try {
                                    byte[] staleData = MainActivity.readFileBytes(cacheFile);
                                    return MainActivity.createNoCacheResponse(activity, staleData);
                                } catch (Exception ex) { }
                            }
                        }
                        return MainActivity.createOfflineResponse(activity);
                    }
                    // pageLoading forces one network load that bypasses the cache. It is cleared
                    // first, so only the first main-frame GET after it is set takes this path. On
                    // failure, a StartupTask with the value 5 is posted to the main looper and the
                    // offline page is returned.
                    if (activity.pageLoading) {
                        activity.pageLoading = false;
                        try {
                            byte[] data = activity.fetchPage(url, request.getRequestHeaders(), 0);
                            if (data == MainActivity.EMPTY_BYTES) {
                                return MainActivity.createBlankResponse(activity);
                            }
                            if (data != null && data.length > 500) {
                                activity.executor.execute(new FileWriteTask(this, cacheFile, data, 1));
                                return MainActivity.createNoCacheResponse(activity, data);
                            }
                        } catch (final Exception e) { }
                        new Handler(Looper.getMainLooper()).post(new StartupTask(activity, 5));
                        return MainActivity.createOfflineResponse(activity);
                    }
                    // preferCache serves the cached copy once without starting a background
                    // refresh. A read failure falls through to the cache-then-refresh path below.
                    if (activity.preferCache && hasCacheFile) {
                        activity.preferCache = false;
                        try {
                            byte[] data = MainActivity.readFileBytes(cacheFile);
                            return MainActivity.createNoCacheResponse(activity, data);
                        } catch (Exception ex) {

                        }
                    }
                    // Serve the cached page and refresh it in the background
                    if (hasCacheFile) {
                        try {
                            byte[] cached = MainActivity.readFileBytes(cacheFile);
                            // The request headers are copied into a new map so the background task
                            // gets its own map after this call returns.
                            final HashMap<String, String> reqHeaders = new HashMap<>(request.getRequestHeaders());
                            // A cached error page is fetched again right away
                            boolean isErrorPage = false;
                            // A cached file of at most 1000 bytes that contains the offline page's
                            // heading text is treated as a saved error page. For example, a
                            // 600-byte cache holding that heading starts RetryFetchTask instead of
                            // the usual refresh.
                            if (cached != null && cached.length <= 1000) {
                                try {
                                    String content = new String(cached, "UTF-8");
                                    isErrorPage = content.contains("网络连接失败");
                                } catch (Exception ee) { }
                            }
                            if (isErrorPage) {
                                activity.executor.execute(new RetryFetchTask(this, url, reqHeaders, cacheFile, cached));
                            } else if (activity.skipBackgroundRefresh) {
                                activity.skipBackgroundRefresh = false;
                            } else {
                                activity.executor.execute(new UpdateTask(this, url, reqHeaders, cacheFile, 1));
                            }
                            return MainActivity.createNoCacheResponse(activity, cached);
                        } catch (Exception e) {

                        }
                    }
                    // With no usable cache, the page is fetched directly. A success is cached by
                    // FileWriteTask with the value 2 and shown; any failure or short body shows
                    // the offline page.
                    try {
                        byte[] data = activity.fetchPage(url, request.getRequestHeaders(), 0);
                        if (data == MainActivity.EMPTY_BYTES) {
                            return MainActivity.createBlankResponse(activity);
                        }
                        if (data != null && data.length > 500) {
                            activity.executor.execute(new FileWriteTask(this, cacheFile, data, 2));
                            return MainActivity.createNoCacheResponse(activity, data);
                        }
                    } catch (final Exception e) { }
                    return MainActivity.createOfflineResponse(activity);
                }
            }
            // Reached only for hosts other than the home host, letting the WebView load them
            // itself.
            return null;
        }

    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final String url = request.getUrl().toString();
        // Cloud drive urls open in an external app and are never loaded in this view.
        if (MainActivity.isCloudDriveUrl(url)) {
            activity.openExternalApp(url);
            return true;
        }
        // javascript: urls run in the current view through loadUrl, and the navigation is
        // consumed.
        if (url.startsWith("javascript:")) {
            view.loadUrl(url);
            return true;
        }
        // Any non-http scheme becomes an ACTION_VIEW intent in the BROWSABLE category with
        // component and selector cleared, so it resolves only through intent filters. A missing
        // handler is swallowed and the navigation is still consumed.
        if (!url.startsWith("http")) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (final Exception e) { }
            return true;
        }
        // Logout: bypass the cache for a while
        final String ul = url.toLowerCase();
        // A logout-like url marks a reload and opens a window of now plus 30000 ms. During it,
        // onPageFinished disables the WebView cache and shouldInterceptRequest stops serving
        // cached pages.
        if (ul.contains("action=logout") || ul.contains("/logout") ||
                ul.contains("sign-out") || ul.contains("signout")) {
            activity.reloadPending = true;
            activity.reloadDeadline = System.currentTimeMillis() + 30000L;
            CookieManager.getInstance().flush();
        }
        // The same login handoff as in shouldInterceptRequest runs here, so whichever of the two
        // callbacks sees both flags first consumes them.
        if (activity.postSubmitted && activity.loginSubmitted) {
            activity.postSubmitted = false;
            activity.loginSubmitted = false;
            CookieManager.getInstance().flush();
            activity.reloadPending = true;
        }
        String currHost = null;
        try {
            currHost = Uri.parse(view.getUrl()).getHost();
        } catch (final Exception e) { }
        String srcHost = Uri.parse(url).getHost();
        // A link to the current page's host stays in this view, since false lets the WebView load
        // it. If the current url fails to parse, currHost stays null and the outcome depends on
        // hostMatches.
        if (MainActivity.hostMatches(currHost, srcHost)) {
            return false;
        }
        // Links to other hosts go to loadInNewWebView, and this view stays on its page.
        activity.loadInNewWebView(url);
        return true;
    }
}
