/*
 * Checks the MainActivity helpers that fetching rests on: host matching, cloud-drive detection,
 * the paged-listing pattern and decrypting the site's text. It also covers fetching with redirects
 * and the rule that a response of 500 bytes or fewer is neither served nor cached. The redirect
 * tests add contexts to the SiteTest server that answer with bare 302s.
 */
package info.acgknow.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;

/** The rules that page loading rests on: hosts, the listing pattern, the AES text, redirects, the 500-byte floor. */
public class FetchRulesTest extends SiteTest {
    /**
     * Answers 302 with the Location header; a length of -1 tells the server there is no body.
     */
    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    @Test
    public void hostsMatchThemselvesAndTheirSubdomainsOnly() {
        // Matching ignores case and works either way between a host and its subdomain; a shared
        // suffix without a dot boundary does not match, and neither does null.
        assertTrue(MainActivity.hostMatches("www.example.org", "example.org"));
        assertTrue(MainActivity.hostMatches("example.org", "WWW.example.org"));
        assertFalse(MainActivity.hostMatches("badexample.org", "example.org"));
        assertFalse(MainActivity.hostMatches(null, null));
        assertTrue(MainActivity.isCloudDriveUrl("https://pan.baidu.com/s/1x"));
        assertFalse(MainActivity.isCloudDriveUrl("https://baidu.com/"));
    }

    @Test
    public void pagePatternSplitsPagedListings() {
        // Group 1 runs through page/, group 2 is the page number and group 3 the rest; the
        // trailing slash is optional, and pages/ is not a listing.
        Matcher m = MainActivity.PAGE_PATTERN.matcher("https://example.org/category/news/page/3/?s=x");
        assertTrue(m.matches());
        assertEquals("https://example.org/category/news/page/", m.group(1));
        assertEquals("3", m.group(2));
        assertEquals("/?s=x", m.group(3));
        assertTrue(MainActivity.PAGE_PATTERN.matcher("https://example.org/page/12").matches());
        assertFalse(MainActivity.PAGE_PATTERN.matcher("https://example.org/pages/3/").matches());
    }

    @Test
    public void decryptReadsTheSitesTextAndRefusesAnythingElse() {
        // Only text made by StubSite.encrypt decrypts; any other string, and null, give null.
        assertEquals("http://example.org", MainActivity.decrypt(StubSite.encrypt("http://example.org")));
        assertNull(MainActivity.decrypt("not the AES text"));
        assertNull(MainActivity.decrypt(null));
        assertNull(MainActivity.resolveUrl(site.base + "/index.html"));
    }

    @Test
    public void redirectsAreFollowedAFewTimesAndAppLinksEndTheFetch() {
        // /hop/ redirects to itself, so fetchWithRedirects must give up after a few hops and
        // return null, while /twice reaches the home page after two hops.
        site.server.createContext("/hop/", exchange -> redirect(exchange, "/hop/"));
        site.server.createContext("/twice", exchange -> redirect(exchange, "/once"));
        site.server.createContext("/once", exchange -> redirect(exchange, site.base + "/"));
        site.server.createContext("/drive", exchange -> redirect(exchange, "https://pan.baidu.com/s/1x"));
        MainActivity activity = Start.launch();
        HashMap<String, String> headers = new HashMap<>();
        assertNull(activity.fetchWithRedirects(site.base + "/hop/", headers, 0));
        assertTrue(new String(activity.fetchWithRedirects(site.base + "/twice", headers, 0), StandardCharsets.UTF_8)
                .contains("Stand-in site"));
        // A redirect to a cloud-drive URL returns the shared EMPTY_BYTES instance;
        // fetchWithRedirects starts nothing, whereas fetchPage also opens the outside app.
        assertSame(MainActivity.EMPTY_BYTES, activity.fetchWithRedirects(site.base + "/drive", headers, 0));
        Start.settle(activity);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertSame(MainActivity.EMPTY_BYTES, activity.fetchPage(site.base + "/drive", headers, 0));
        Start.settle(activity);
        assertEquals("https://pan.baidu.com/s/1x", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagesOf500BytesOrLessAreNeitherServedNorCached() throws IOException {
        // Exactly 500 bytes is still too short: the load falls back to the offline page and no
        // cache file is written.
        site.server.createContext("/short/", exchange -> {
            byte[] body = new byte[500];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        MainActivity activity = Start.launch();
        WebView view = activity.currentWebView();
        view.loadUrl(site.base + "/short/");
        assertTrue(body(PageLoad.open(activity, view)).contains("网络连接失败"));
        assertFalse(activity.cacheFileFor(site.base + "/short/").exists());
    }
}
