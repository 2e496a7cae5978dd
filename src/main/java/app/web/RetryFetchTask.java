/*
 * Refreshes one cached page from the network on a background thread and keeps the disk copy in
 * step with the result. A body of 500 bytes or more replaces the file when it differs from the
 * cached bytes. A failed or too-short fetch leaves a real cached page alone and writes the offline
 * page only when nothing, or an earlier offline page, was cached. The task then posts a
 * StartupTask to the main looper: mode 4 when real content has just replaced a cached offline
 * page, and mode 5 after any failure.
 */
package app.web;

import android.os.Handler;
import android.os.Looper;

import info.acgknow.app.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class RetryFetchTask implements Runnable
{
    public final MainWebViewClient webViewClient;
    public final String url;
    public final Map headers;
    public final File file;
    /**
     * The bytes on disk when the task was made, or null when nothing was cached. Both the change
     * check and the offline-page decision compare against this snapshot, not against what the file
     * holds when run() executes.
     */
    public final byte[] cached;
    public RetryFetchTask(MainWebViewClient webViewClient, String url, HashMap headers, File file, byte[] cached)
    {
        this.webViewClient = webViewClient;
        this.url = url;
        this.headers = headers;
        this.file = file;
        this.cached = cached;
    }
    @Override
    public final void run()
    {
        // This is a blocking fetch, so run() belongs on a background thread.
        byte[] data = webViewClient.activity.fetchWithRedirects(url, headers, 0);
        // Detect if cache is an error page
        boolean cacheIsError = false;
        // Only caches of 1000 bytes or less are scanned. That covers the offline page below, which
        // is about 550 bytes and contains the marker text. A real page that small with the same
        // text would also match.
        if (cached != null && cached.length <= 1000) {
            try {
                String s = new String(cached, "UTF-8");
                // A decoding failure leaves cacheIsError false, so the cache is then treated as a
                // real page.
                cacheIsError = s.contains("网络连接失败");
            } catch (Exception ignored) {}
        }
        // Success needs at least 500 bytes. Anything shorter takes the failure path.
        if (data != null && data != MainActivity.EMPTY_BYTES && data.length >= 500) {
            // Fetch succeeded — save if content changed
            if (!Arrays.equals(cached, data)) {
                // Arrays.equals is false when cached is null, so the first good fetch is always
                // written, while an identical body skips the disk write.
                webViewClient.activity.writeFileAtomically(file, data);
            }
            // Cache was an error page but the fetch succeeded
            if (cacheIsError) {
                // This runs only when a cached error page has just been replaced by real content.
                new Handler(Looper.getMainLooper()).post(
                        new StartupTask(webViewClient.activity, 4)
                );
            }
        } else {
            // Fetch failed: write an offline error page to the file, unless a real page is cached
            try {
                String errPage = "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{display:flex;justify-content:center;align-items:center;height:100vh;margin:0;font-family:sans-serif;background:#fff;}.c{text-align:center;color:#999;}.icon{font-size:60px;margin-bottom:16px;}.t{font-size:18px;margin-bottom:8px;color:#333;}.s{font-size:14px;}</style></head><body><div class='c'><div class='icon'>&#9888;</div><div class='t'>网络连接失败</div><div class='s'>请检查网络连接后下拉刷新重试</div></div></body></html>";
                // Example: cached holds a 20 KB real page and the fetch returns null. cacheIsError
                // is false, so the file is left untouched and the stale but real page stays.
                if (cached == null || cacheIsError) {
                    webViewClient.activity.writeFileAtomically(file, errPage.getBytes("UTF-8"));
                }
            } catch (Exception ignored) {}
            // Posted whether or not the file was rewritten, so the main thread hears of every
            // failed refresh.
            new Handler(Looper.getMainLooper()).post(
                    new StartupTask(webViewClient.activity, 5)
            );
        }
    }
}
