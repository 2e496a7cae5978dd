/*
 * Launches MainActivity with Start.launch against the stub site and checks how the activity
 * resolves, stores and shows its home page. It also checks what happens when no URL setting exists
 * at all.
 */
package info.acgknow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SiteTest {
    @Test
    public void startResolvesTheHomeUrlStoresItAndReopensItAtOnce() {
        // The primary setting now names a file that the stub site answers with 404. The fallback
        // setting still names home.txt, as set by StubSite.start, so the page must still reach
        // site.base.
        System.setProperty("app.primaryUrl", site.base + "/config/missing.txt");
        MainActivity first = Start.launch();
        WebView page = first.currentWebView();
        assertEquals(site.base, page.getUrl());
        assertEquals("127.0.0.1", first.homeHost);
        String stored = first.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("last_url", null);
        // The stored value must not be the plain URL, yet it must decrypt back to it. This proves
        // the preference holds the encrypted form.
        assertNotEquals(site.base, stored.trim());
        assertEquals(site.base, MainActivity.decrypt(stored));

        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // Progress 15 keeps the splash up and the page invisible, while 16 swaps them, so the
        // switch happens between those two values.
        chrome.onProgressChanged(page, 15);
        assertEquals(View.VISIBLE, first.splashScreen.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        chrome.onProgressChanged(page, 16);
        assertEquals(View.GONE, first.splashScreen.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        // With the server stopped, and without the settle that Start.launch adds, the second
        // activity can only get site.base from the stored preference during setup.
        site.server.stop(0);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(site.base, second.currentWebView().getUrl());
    }

    @Test
    public void withoutSettingsTheSplashStays() {
        // StubSite.start set both URL properties before this test, so they must be cleared here.
        // With neither set, no WebView is created and the splash stays.
        System.clearProperty("app.primaryUrl");
        System.clearProperty("app.fallbackUrl");
        MainActivity activity = Start.launch();
        assertEquals(null, activity.currentWebView());
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
    }
}
