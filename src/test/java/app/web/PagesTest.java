/*
 * Loads pages through MainWebViewClient against the SiteTest server and checks the page cache
 * around it. It covers cache-first serving with a background refresh, offline pages and their
 * retry, pull to refresh, the stylesheet cache, prefetch of the following listing pages, login and
 * logout, scripts added to home-host pages, and load errors. open(url) drives each load by
 * pointing the WebView at the URL and taking the response PageLoad.open gets from the app. Calling
 * server.stop(0) then shows what the app serves without the network.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import info.acgknow.app.MainActivity;
import info.acgknow.app.PageLoad;
import info.acgknow.app.SiteTest;
import info.acgknow.app.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Pages, resources, prefetch, login and logout, page scripts, load errors. */
public class PagesTest extends SiteTest {
    /**
     * The 26-character phrase repeated 30 times plus 26 bytes of tags makes 806 bytes, above the
     * 500-byte floor, so the app serves this copy from the cache.
     */
    private static final byte[] OLD_COPY = ("<html><body>" + "an older copy of the page ".repeat(30) + "</body></html>")
            .getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;
    private WebView view;
    private MainWebViewClient client;

    /**
     * Also takes the MainWebViewClient installed on the view, so tests can call its callbacks
     * directly.
     */
    private void launch() {
        activity = Start.launch();
        view = activity.currentWebView();
        client = (MainWebViewClient) shadowOf(view).getWebViewClient();
    }

    /**
     * Loads url in the view, then returns the body of the response PageLoad.open gets for it.
     */
    private String open(String url) throws Exception {
        view.loadUrl(url);
        return body(PageLoad.open(activity, view));
    }

    @Test
    public void pagesAreFetchedCachedThenServedFromCacheAndRefreshed() throws Exception {
        launch();
        String url = site.base + "/page/7/";
        // A first visit goes to the network and leaves the page in the cache file for that URL.
        assertTrue(open(url).contains("Posts, page 7"));
        File cached = activity.cacheFileFor(url);
        assertTrue(new String(MainActivity.readFileBytes(cached), StandardCharsets.UTF_8).contains("Posts, page 7"));

        // Replaces the cached page with an older copy so the next visit shows which copy is
        // served.
        activity.writeFileAtomically(cached, OLD_COPY);
        // The cached copy is served as it is; a background fetch rewrites the cache with the live
        // page, and the view is reloaded once.
        assertEquals(new String(OLD_COPY, StandardCharsets.UTF_8), open(url));
        assertTrue(new String(MainActivity.readFileBytes(cached), StandardCharsets.UTF_8).contains("Posts, page 7"));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // That reload sets skipBackgroundRefresh, so the next visit clears the flag instead of
        // fetching and reloading again, and the count stays 1.
        assertTrue(activity.skipBackgroundRefresh);
        open(url);
        assertFalse(activity.skipBackgroundRefresh);
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // A PDF link returns null, even with an uppercase extension, so the WebView loads it
        // itself.
        assertNull(client.shouldInterceptRequest(view, new PageLoad(site.base + "/files/report.PDF", "GET", true)));
    }

    @Test
    public void offlinePagesAreServedAndRetriedUntilTheSiteAnswers() throws Exception {
        launch();
        String url = site.base + "/page/5/";
        // Seeds the cache with the offline page body, as if an earlier load had failed.
        activity.writeFileAtomically(activity.cacheFileFor(url), body(MainActivity.createOfflineResponse(activity))
                .getBytes(StandardCharsets.UTF_8));
        // The cached offline page is served, but a network fetch replaces it with the real page;
        // pageLoading stays true and the URL is unchanged.
        assertTrue(open(url).contains("网络连接失败"));
        assertTrue(new String(MainActivity.readFileBytes(activity.cacheFileFor(url)), StandardCharsets.UTF_8)
                .contains("Posts, page 5"));
        assertTrue(activity.pageLoading);
        assertEquals(url, view.getUrl());

        // With the server down and pageLoading reset, the now-cached page 5 is served, while the
        // uncached page 9 falls back to the offline page.
        site.server.stop(0);
        activity.pageLoading = false;
        assertTrue(open(url).contains("Posts, page 5"));
        assertTrue(open(site.base + "/page/9/").contains("网络连接失败"));
    }

    @Test
    public void pullToRefreshReloadsFromTheNetworkOnlyAtTheTopWithTheSidebarClosed() throws Exception {
        launch();
        open(site.base + "/");
        ScrollListener scroll = new ScrollListener(client);
        // The arguments are view, x, y, old x, old y: a scroll down to 40 turns pull to refresh
        // off, and a return to the top turns it back on.
        scroll.onScrollChange(view, 0, 40, 0, 0);
        assertFalse(activity.swipeRefresh.isEnabled());
        scroll.onScrollChange(view, 0, 0, 0, 40);
        assertTrue(activity.swipeRefresh.isEnabled());
        WebBridge bridge = (WebBridge) shadowOf(view).getJavascriptInterface("AndroidApp");
        // The page reports its sidebar through the bridge, and the test idles the main looper
        // before checking; an open sidebar keeps refresh off even at the top.
        bridge.setSidebarOpen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.swipeRefresh.isEnabled());
        scroll.onScrollChange(view, 0, 0, 0, 0);
        assertFalse(activity.swipeRefresh.isEnabled());
        bridge.setSidebarOpen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.swipeRefresh.isEnabled());

        // A refresh marks the page as loading; with the server stopped it ends in the offline
        // page, loaded into the view, and in the no-connection toast.
        activity.onRefresh();
        assertTrue(activity.pageLoading);
        site.server.stop(0);
        assertTrue(body(PageLoad.open(activity, view)).contains("网络连接失败"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("网络连接失败"));
        assertEquals("当前无网络连接，请下拉刷新重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stylesheetsOfTheHomeHostGoThroughTheirOwnCache() throws Exception {
        launch();
        PageLoad css = new PageLoad(site.base + "/style.css", "GET", false);
        // A home-host stylesheet is fetched by the client itself; after Start.settle and a stopped
        // server, the same CSS comes from its cache as text/css.
        String fetched = body(client.shouldInterceptRequest(view, css));
        assertTrue(fetched.contains("rebate-lits"));
        Start.settle(activity);
        site.server.stop(0);
        assertEquals("text/css", client.shouldInterceptRequest(view, css).getMimeType());
        assertEquals(fetched, body(client.shouldInterceptRequest(view, css)));
        // CSS from another host is not intercepted.
        assertNull(client.shouldInterceptRequest(view, new PageLoad("http://example.org/a.css", "GET", false)));
    }

    @Test
    public void aListingPagePrefetchesTheNextTwoPages() throws Exception {
        launch();
        // Opening listing page 2 prefetches pages 3 and 4 into the cache, each over 500 bytes, and
        // stops there, so page 5 has no file.
        open(site.base + "/page/2/");
        assertTrue(activity.cacheFileFor(site.base + "/page/3/").length() > 500);
        assertTrue(activity.cacheFileFor(site.base + "/page/4/").length() > 500);
        assertFalse(activity.cacheFileFor(site.base + "/page/5/").exists());
    }

    @Test
    public void loginAndLogoutReloadWithTheNewStateAndDropCachedPages() throws Exception {
        launch();
        open(site.base + "/");
        // The login form's POST is left to the WebView (null) and sets loginSubmitted.
        assertNull(client.shouldInterceptRequest(view, new PageLoad(site.base + "/wp-login.php", "POST", true)));
        assertTrue(activity.loginSubmitted);
        // Once the login cookie exists, the next visit sets loggedIn, reloads once and empties
        // pageCacheDir of every cached page.
        CookieManager.getInstance().setCookie(site.base, "wordpress_logged_in_stub=user");
        open(site.base + "/");
        assertTrue(activity.loggedIn);
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertTrue(activity.pageLoading);
        assertEquals(0, activity.pageCacheDir.listFiles().length);

        // The logout link loads in place and sets reloadDeadline in the future; the home page is
        // not intercepted while that deadline lies ahead.
        assertFalse(client.shouldOverrideUrlLoading(view, new PageLoad(site.base + "/wp-login.php?action=logout", "GET", true)));
        assertTrue(activity.reloadDeadline > System.currentTimeMillis());
        assertNull(client.shouldInterceptRequest(view, new PageLoad(site.base + "/", "GET", true)));
        // With the cookies gone, the page's checkLoginCookie call clears loggedIn and causes the
        // second reload.
        CookieManager.getInstance().removeAllCookies(null);
        ((WebBridge) shadowOf(view).getJavascriptInterface("AndroidApp")).checkLoginCookie();
        Start.settle(activity);
        assertFalse(activity.loggedIn);
        assertEquals(2, shadowOf(view).getReloadInvocations());
        // A page finished after logout leaves the WebView on LOAD_NO_CACHE.
        client.onPageFinished(view, site.base + "/");
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
    }

    @Test
    public void homePagesGetTheirScriptsAndABlankPageIsReloaded() throws Exception {
        launch();
        List<String> scripts = new ArrayList<>();
        // A WebView that records each script instead of running it, to count what onPageFinished
        // adds.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
        // A page on another host gets no scripts; a page on the home host gets three, in a fixed
        // order.
        client.onPageFinished(page, site.base.replace("127.0.0.1", "localhost") + "/user/");
        assertEquals(0, scripts.size());
        client.onPageFinished(page, site.base + "/user/");
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(0).contains("checkLoginCookie"));
        assertTrue(scripts.get(1).contains("data-clipboard-tag"));
        assertTrue(scripts.get(2).contains("setSidebarOpen"));

        // About a second after a page starts, the app evaluates a check; an answer of "0" leads to
        // exactly one reload.
        client.onPageStarted(view, view.getUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void loadErrorsShowTheOfflinePage() {
        launch();
        // An error on a request built with false, for a script, leaves the view alone; the same
        // error for the root, built with true, loads the offline page.
        client.onReceivedError(view, new PageLoad(site.base + "/a.js", "GET", false), null);
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
        client.onReceivedError(view, new PageLoad(site.base + "/", "GET", true), null);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("网络连接失败"));
        boolean[] cancelled = {false};
        view.loadUrl("about:blank");
        // An SSL error is cancelled, not proceeded with, and the offline page is shown.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, (SslError) null);
        assertTrue(cancelled[0]);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("网络连接失败"));
    }
}
