/*
 * Abstract Robolectric base for the app tests: before each test it starts a new StubSite, whose
 * start() points the app's URL and key system properties at that site. After each test it stops
 * the server.
 */
package info.acgknow.app;

import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Runs each test against a fresh stand-in site. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected StubSite site;

    @Before
    public void startSite() throws IOException {
        site = StubSite.start();
    }

    @After
    public void stopSite() {
        // Passing 0 stops the server without waiting for open exchanges to finish. Each test gets
        // its own port, because the next start binds port 0 again.
        site.server.stop(0);
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8. It gives a NullPointerException if
     * the response holds no data stream.
     */
    protected static String body(WebResourceResponse response) throws IOException {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
