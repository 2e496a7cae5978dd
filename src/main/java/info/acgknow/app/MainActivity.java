/*
 * Builds the screen, restores the last visited URL and queues the startup steps on a single
 * background worker, then serves as the shared hub for the app.web classes. Its fetch methods send
 * GETs with WebView cookies copied in and out, and follow redirects themselves. That way a
 * redirect to a listed host or a non-http scheme can be handed off instead of fetched. Pages are
 * cached under UUID-named files, written through a temporary file and a rename. Volatile flags
 * carry state between the main thread and the worker, and the last element of the WebView stack is
 * always the one on screen.
 */
package info.acgknow.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.ChromeClient;
import app.web.DownloadStartListener;
import app.web.FileChooserCallback;
import app.web.HideViewClickListener;
import app.web.MainWebViewClient;
import app.web.NetworkWatcher;
import app.web.NoOpClickListener;
import app.web.StartupTask;
import app.web.UiUpdateTask;
import app.web.WebBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's one screen: a stack of WebViews showing the home site, with the splash, the loading
 * bar and the announcement overlay above them. The app.web classes do the work through its members.
 */
public class MainActivity extends ComponentActivity implements SwipeRefreshLayout.OnRefreshListener {

    /** A paged listing URL: prefix, page number, suffix. */
    public static final Pattern PAGE_PATTERN = Pattern.compile("^(.+/page/)(\\d+)(/.*|)$");
    /** Returned by the fetches when there is nothing to show; callers compare by identity. */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /** IV of the AES text that the site serves and of the stored last_url. */
    public static final byte[] FALLBACK_IV = new byte[16];

    /**
     * Redirects are counted by depth. Depths 0 through 5 are fetched, so at most five redirects
     * are followed and a sixth yields null.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Used as both the connect and the read timeout of every connection made by open, in
     * milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * isCloudDriveUrl matches these hosts and any subdomain of them. A redirect to one of them is
     * never fetched.
     */
    private static final String[] CLOUD_DRIVE_HOSTS = {
            "pan.baidu.com", "alipan.com", "aliyundrive.com", "pan.quark.cn", "cloud.189.cn", "123pan.com"};
    /**
     * Served with no-cache headers by createOfflineResponse. Its marker text is the same text
     * RetryFetchTask searches for in a small cache.
     */
    private static final String OFFLINE_PAGE = "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{display:flex;justify-content:center;align-items:center;height:100vh;margin:0;font-family:sans-serif;background:#fff;}.c{text-align:center;color:#999;}.icon{font-size:60px;margin-bottom:16px;}.t{font-size:18px;margin-bottom:8px;color:#333;}.s{font-size:14px;}</style></head><body><div class='c'><div class='icon'>&#9888;</div><div class='t'>网络连接失败</div><div class='s'>请检查网络连接后下拉刷新重试</div></div></body></html>";

    /** One worker, so that cache writes and the clearing of the cache happen in the order given. */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * The last element is the visible page: currentWebView peeks it, loadInNewWebView appends to
     * it and the back key pops it.
     */
    public final LinkedList<WebView> webViews = new LinkedList<>();
    /**
     * Registered as the default-network callback in onCreate and unregistered in onDestroy.
     */
    public final NetworkWatcher networkWatcher = new NetworkWatcher(this);

    public SwipeRefreshLayout swipeRefresh;
    public ViewGroup webViewContainer;
    public ProgressBar loadingProgress;
    public View splashScreen;
    public View announcementOverlay;
    public WebView announcementWebView;
    public ValueCallback<Uri[]> fileChooserCallback;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * Set in onCreate, so cacheFileFor must not be called before then.
     */
    public File pageCacheDir;
    public String userAgent;
    /**
     * These fields are volatile so that a write on one thread, such as reloadOnResume set inside
     * fetch on a worker, is seen by the main thread.
     */
    public volatile String homeHost;
    public volatile long reloadDeadline;
    public long downloadId;
    public volatile boolean pageLoading;
    public volatile boolean preferCache;
    public volatile boolean loggedIn;
    public volatile boolean reloadPending;
    public volatile boolean postSubmitted;
    public volatile boolean loginSubmitted;
    public volatile boolean skipBackgroundRefresh;
    public volatile boolean sidebarOpen;
    /**
     * Set by fetchPage when a redirect was handed off. onResume consumes it once.
     */
    public volatile boolean reloadOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        webViewContainer = findViewById(R.id.web_view_container);
        loadingProgress = findViewById(R.id.loading_progress);
        splashScreen = findViewById(R.id.splash_screen);
        announcementOverlay = findViewById(R.id.announcement_overlay);
        announcementWebView = findViewById(R.id.announcement_web_view);
        findViewById(R.id.announcement_close).setOnClickListener(new HideViewClickListener(this, 0));
        announcementOverlay.setOnClickListener(new HideViewClickListener(this, 1));
        findViewById(R.id.announcement_card).setOnClickListener(new NoOpClickListener());

        pageCacheDir = new File(getCacheDir(), "pages");
        // mkdirs returns false when the directory already exists, so later launches are
        // unaffected.
        pageCacheDir.mkdirs();
        resourceCacheDir().mkdirs();
        // Read once and reused for every WebView made in loadInNewWebView and not re-read
        // afterwards.
        userAgent = WebSettings.getDefaultUserAgent(this);
        // Registered here in onCreate because the Activity Result API requires registration before
        // the activity is started.
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new FileChooserCallback(this));
        swipeRefresh.setOnRefreshListener(this);
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkWatcher);

        // A stored URL shows the last session's page at once. Without one, no WebView is created
        // here.
        String lastUrl = loadLastUrl();
        if (lastUrl != null) {
            // homeHost is set before the first load, so host checks made while that load runs
            // already see it.
            homeHost = Uri.parse(lastUrl).getHost();
            loadInNewWebView(lastUrl);
        }
        // The single worker runs these one after another, so each run() begins only after the
        // previous one returns.
        executor.execute(new StartupTask(this, 0));
        executor.execute(new StartupTask(this, 1));
        executor.execute(new StartupTask(this, 2));
    }

    /** A pull is a network-first reload of the current page. */
    @Override
    public void onRefresh() {
        // Called on the main thread and run there directly, not through the executor.
        new StartupTask(this, 4).run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView wv = currentWebView();
        // The flag is cleared before navigating, so a second resume does not repeat the step.
        if (reloadOnResume && wv != null) {
            reloadOnResume = false;
            // Going back leaves the page whose redirect was handed off. With no history, the page
            // is reloaded instead.
            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                wv.reload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkWatcher);
        // shutdownNow interrupts the worker and drops any startup or cache tasks still queued.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        WebView wv = currentWebView();
        if (wv != null && wv.canGoBack()) {
            // Set before goBack, so the load that goBack starts already sees it.
            preferCache = true;
            wv.goBack();
        } else if (webViews.size() > 1) {
            webViews.removeLast();
            webViewContainer.removeView(wv);
            wv.destroy();
        } else {
            super.onBackPressed();
        }
    }

    public WebView currentWebView() {
        return webViews.peekLast();
    }

    /** Opens url in a new WebView on top of the stack; ChromeClient shows it once it loads. */
    public void loadInNewWebView(String url) {
        // Each WebView gets its own client, chrome client, download listener and bridge, all
        // sharing this activity's state.
        WebView wv = new WebView(this);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(userAgent);
        wv.setWebViewClient(new MainWebViewClient(this));
        wv.setWebChromeClient(new ChromeClient(this));
        wv.setDownloadListener(new DownloadStartListener(this, wv));
        // Page scripts reach the bridge as window.AndroidApp.
        wv.addJavascriptInterface(new WebBridge(this), "AndroidApp");
        // Starts invisible, so the WebView beneath stays on screen meanwhile.
        wv.setVisibility(View.INVISIBLE);
        webViewContainer.addView(wv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViews.add(wv);
        wv.loadUrl(url);
    }

    /** Records the login state, drops the cached pages and reloads the current page from the network. */
    public static void reloadWebView(MainActivity act, boolean loggedIn) {
        act.loggedIn = loggedIn;
        // Mode 3 is queued behind any work already on the single worker, while the reload below
        // starts at once on this thread.
        act.executor.execute(new StartupTask(act, 3));
        WebView wv = act.currentWebView();
        if (wv != null) {
            act.pageLoading = true;
            wv.reload();
        }
    }

    public void openExternalApp(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // A URL that no installed app handles ends with a short toast instead of an uncaught
            // exception.
            Toast.makeText(this, "未找到可以打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isCloudDriveUrl(String url) {
        // A null url, or one with no host, never counts as a cloud-drive URL.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String drive : CLOUD_DRIVE_HOSTS) {
            // Host 'X.Drive.cn' lowercases to 'x.drive.cn', which ends with '.drive.cn' and
            // matches. 'mydrive.cn' does not, because the dot is required.
            if (host.equals(drive) || host.endsWith("." + drive)) {
                return true;
            }
        }
        return false;
    }

    /** Same host, a subdomain of the other counting as the same; null never matches. */
    public static boolean hostMatches(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        a = a.toLowerCase(Locale.ROOT);
        b = b.toLowerCase(Locale.ROOT);
        // Symmetric: 'm.site.org' against 'site.org' matches in either order. 'othersite.org' does
        // not, because the suffix must start with a dot.
        return a.equals(b) || a.endsWith("." + b) || b.endsWith("." + a);
    }

    /** Saves a data: URL (data:&lt;mime&gt;;base64,&lt;data&gt;) into the public Downloads directory. */
    public void saveImageFromDataUrl(String dataUrl) {
        try {
            // If the marker is missing, indexOf gives -1 and substring throws. That, and any
            // decode or write failure, lands in the catch and shows the failure toast.
            int marker = dataUrl.indexOf(";base64,");
            // Skips the five characters of 'data:'. For example, 'data:image/png;base64,...' gives
            // mime 'image/png' and the extension 'png'.
            String mime = dataUrl.substring(5, marker);
            byte[] data = Base64.decode(dataUrl.substring(marker + 8), Base64.DEFAULT);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + "." + mime.substring(mime.indexOf('/') + 1));
            if (!writeFileAtomically(file, data)) {
                // A failed write is turned into an exception so it reaches the same failure toast
                // as a parse error.
                throw new IOException(dataUrl);
            }
            Toast.makeText(this, "图片已保存到下载目录", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Requires capabilities that report internet access. Null capabilities count as no
        // network.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // ---- fetching ----

    /** GET with the given headers and the cookies of url; redirects are followed by hand. */
    public byte[] fetchWithRedirects(String url, Map<String, String> headers, int depth) {
        return fetch(url, headers, depth, false);
    }

    /** The page load's fetch: as fetchWithRedirects, and a redirect to an app's link opens that app. */
    public byte[] fetchPage(String url, Map<String, String> headers, int depth) {
        return fetch(url, headers, depth, true);
    }

    /** A sub-resource's fetch. */
    public byte[] fetchBytes(String url, Map<String, String> headers) {
        return fetchWithRedirects(url, headers, 0);
    }

    /**
     * Returns the body on a 2xx status, and EMPTY_BYTES when a redirect leaves for an app link. It
     * returns null for any other status, any exception, or a chain past the redirect limit.
     */
    private byte[] fetch(String url, Map<String, String> headers, int depth, boolean openApp) {
        if (depth > MAX_REDIRECTS) {
            return null;
        }
        try {
            HttpURLConnection conn = open(url, headers);
            // Redirects are followed by hand so that cookies are exchanged on every hop and
            // app-link targets can be caught before any fetch.
            conn.setInstanceFollowRedirects(false);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies come from the WebView's CookieManager, so these requests share the pages'
            // session.
            String cookies = cookieManager.getCookie(url);
            if (cookies != null) {
                conn.setRequestProperty("Cookie", cookies);
            }
            // getResponseCode sends the request. The Set-Cookie headers below are stored for every
            // status, including redirects and errors.
            int code = conn.getResponseCode();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        cookieManager.setCookie(url, cookie);
                    }
                }
            }
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                String next = URI.create(url).resolve(location).toString();
                // A target that does not start with http, such as an app scheme, is never fetched.
                if (isCloudDriveUrl(next) || !next.startsWith("http")) {
                    if (openApp) {
                        reloadOnResume = true;
                        // Posted to the main looper because fetch does blocking I/O and may be
                        // running on a worker thread.
                        new Handler(Looper.getMainLooper()).post(new UiUpdateTask(this, next, 8));
                    }
                    // EMPTY_BYTES rather than null, so callers can tell a handed-off redirect from
                    // a failure by identity.
                    return EMPTY_BYTES;
                }
                // Every hop reuses the same headers and mode, and depth grows by one.
                return fetch(next, headers, depth + 1, openApp);
            }
            // A 3xx response without a Location header also ends here and gives null.
            return code >= 200 && code < 300 ? readStream(conn.getInputStream()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The body of url as UTF-8 text, or null. */
    public static String fetchText(String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection conn = open(url, null);
            // Integer division keeps only the status class: 204 / 100 is 2 and 304 / 100 is 3.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            return new String(readStream(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only creates and configures the connection. HttpURLConnection sends nothing until a response
     * is asked for.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Applied before fetch adds Cookie, so a Cookie entry in headers is replaced
                // whenever the jar holds cookies for the url.
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    // ---- the AES text: Base64 of AES/CBC/PKCS5Padding under the native key and FALLBACK_IV ----

    public static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Any exception while decoding or decrypting yields null, which every caller here
            // treats as no value.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NativeHelper.getKeyBytes(), "AES"),
                    new IvParameterSpec(FALLBACK_IV));
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The home URL that the encrypted config at configUrl names, or null. */
    public static String resolveUrl(String configUrl) {
        // A null from fetchText makes decrypt fail and return null. Whitespace around the
        // decrypted URL is trimmed, and a blank one counts as none.
        String url = decrypt(fetchText(configUrl));
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    public String loadLastUrl() {
        String stored = getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("last_url", null);
        // The preference holds ciphertext. A value that fails to decrypt gives null, and onCreate
        // then opens no page.
        return stored == null ? null : decrypt(stored);
    }

    // ---- the disk caches ----

    public File cacheFileFor(String url) {
        // nameUUIDFromBytes is a name-based UUID built from an MD5 of the URL bytes, so one URL
        // always maps to one file, and URLs differing only in their query map to different files.
        return new File(pageCacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** A sub-resource's cache file, keeping the extension of its path. */
    public File cacheFileWithExtension(String url) {
        String path = Uri.parse(url).getPath();
        // The path '/static/app.min.js' gives the name 'app.min.js' and the extension '.js'. A
        // name without a dot gives no extension.
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        // Same UUID scheme as cacheFileFor, but in the resources directory with the extension
        // appended.
        return new File(resourceCacheDir(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension);
    }

    private File resourceCacheDir() {
        return new File(getCacheDir(), "resources");
    }

    public static byte[] readFileBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream itself, so callers passing a connection stream need not close it.
        in.close();
        return out.toByteArray();
    }

    /** Writes a temporary file beside file and renames it over file. */
    public boolean writeFileAtomically(File file, byte[] bytes) {
        // The thread id in the name keeps two threads writing the same target from sharing one
        // temporary file.
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
            }
            if (tmp.renameTo(file)) {
                return true;
            }
        } catch (IOException e) {
            // reported below
        }
        // Reached after a failed write or rename. The temporary file is removed and the target
        // keeps what it held before.
        tmp.delete();
        return false;
    }

    /**
     * Returns null for any other path, including html and images.
     */
    public static String mimeTypeFor(String path) {
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".otf")) return "font/otf";
        if (path.endsWith(".eot")) return "application/vnd.ms-fontobject";
        return null;
    }

    // ---- responses for the WebView ----

    public static WebResourceResponse createCachedResponse(String mime, byte[] data) {
        // The charset is fixed at UTF-8 whatever the mime type.
        return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(data));
    }

    public static WebResourceResponse createNoCacheResponse(MainActivity act, byte[] data) {
        Map<String, String> headers = new HashMap<>();
        // These headers keep the WebView from storing the response, so a served page is not shown
        // again from the WebView's own cache.
        headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.put("Pragma", "no-cache");
        headers.put("Expires", "0");
        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, new ByteArrayInputStream(data));
    }

    public static WebResourceResponse createBlankResponse(MainActivity act) {
        // An empty text/html body renders as a blank page.
        return createCachedResponse("text/html", EMPTY_BYTES);
    }

    public static WebResourceResponse createOfflineResponse(MainActivity act) {
        return createNoCacheResponse(act, OFFLINE_PAGE.getBytes(StandardCharsets.UTF_8));
    }
}
