/*
 * Runnable with five numbered modes, picked by the constructor's mode, plus a default branch. Mode
 * 0 resolves the home URL, mode 1 checks for an app update, mode 2 loads the announcement, mode 3
 * empties the page cache and mode 4 reloads the current page. Any other value shows an offline
 * page. Modes 0 to 2 fetch data and post their results to the main looper through UiUpdateTask or
 * UpdateTask. Mode 4 and the default branch touch the WebView and Toast directly, so they need to
 * run on the main thread.
 */
package app.web;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import info.acgknow.app.MainActivity;
import info.acgknow.app.NativeHelper;

import java.io.File;

public final class StartupTask implements Runnable {
    public final int     mode;
    public final MainActivity activity;

    public StartupTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String url = MainActivity.resolveUrl(NativeHelper.getPrimaryUrl());
                if (url == null) {
                    // The fallback URL is only consulted when the primary one resolves to null.
                    url = MainActivity.resolveUrl(NativeHelper.getFallbackUrl());
                }
                // Even a null URL is posted. UiUpdateTask mode 1 then shows the splash screen if
                // no WebView exists yet.
                new Handler(Looper.getMainLooper()).post(new UiUpdateTask(activity, url, 1));
                return;
            }
            case 1: {
                String raw = MainActivity.fetchText(NativeHelper.getVersionUrlPrimary());
                if (raw == null) {
                    raw = MainActivity.fetchText(NativeHelper.getVersionUrlFallback());
                }
                if (raw == null) {
                    return;
                }
                String content = raw.trim();
                String decrypted = MainActivity.decrypt(content);
                if (decrypted == null) {
                    return;
                }
                String trimmed = decrypted.trim();
                String[] parts = trimmed.split("\\|");
                if (parts.length < 2) {
                    return;
                }
                String remoteVersion = parts[0].trim();
                String downloadUrl = parts[1].trim();
                String desc = parts.length >= 3 ? parts[2].trim() : "\u4f18\u5316\u4f53\u9a8c\uff0c\u4fee\u590d\u5df2\u77e5\u95ee\u9898";
                String localVersion = null;
                try {
                    PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    localVersion = pi.versionName;
                } catch (Exception exception) {
                }
                // If the installed versionName cannot be read, no comparison is made and no prompt
                // appears.
                if (localVersion == null) {
                    return;
                }
                // Compare dotted version numbers part by part.
                boolean hasUpdate = false;
                try {
                    String[] remoteParts = remoteVersion.split("\\.");
                    String[] localParts = localVersion.split("\\.");
                    int maxLen = Math.max(remoteParts.length, localParts.length);
                    int i = 0;
                    while (i < maxLen) {
                        // Missing parts count as 0, so remote "1.2" equals local "1.2.0". Parts
                        // compare as numbers: remote "1.10" against local "1.9" ties at i=0, then
                        // 10 > 9 at i=1 sets hasUpdate. A non-numeric part such as "2-beta" throws
                        // before any decisive difference, which leaves hasUpdate false.
                        int remoteVal = i < remoteParts.length ? Integer.parseInt(remoteParts[i].trim()) : 0;
                        int localVal = i < localParts.length ? Integer.parseInt(localParts[i].trim()) : 0;
                        if (remoteVal > localVal) {
                            hasUpdate = true;
                            break;
                        }
                        // The first part where the remote value is lower ends the loop with no
                        // update.
                        if (remoteVal < localVal) break;
                        ++i;
                    }
                } catch (Exception e) {
                }
                if (!hasUpdate) {
                    return;
                }
                // The prompt is built on the main thread from the version, download URL and
                // description.
                new Handler(Looper.getMainLooper()).post(new UpdateTask(activity, remoteVersion, downloadUrl, desc, 0));
                return;
            }
            case 2: {
                String raw = MainActivity.fetchText(NativeHelper.getAnnouncementUrl());
                if (raw == null) return;
                String content = raw.trim();
                // Empty content, failed decryption or empty decrypted text all end the task
                // without showing anything.
                if (content.isEmpty()) return;
                String decrypted = MainActivity.decrypt(content);
                if (decrypted == null) return;
                String trimmed = decrypted.trim();
                if (trimmed.isEmpty()) return;
                // The decrypted text is inserted as raw HTML into a UTF-8 page. The page uses a
                // device-width viewport, wraps long words and scales images to at most the full
                // width.
                final String fHtml = "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{margin:0;padding:0;font-family:sans-serif;font-size:14px;line-height:1.6;color:#333;word-wrap:break-word;}a{color:#4A90D9;}img{max-width:100%;height:auto;}</style></head><body>" + trimmed + "</body></html>";
                new Handler(Looper.getMainLooper()).post(new UiUpdateTask(activity, fHtml, 0));
                return;
            }
            case 3: {
                // listFiles returns null when the directory is missing or unreadable. Only plain
                // files are deleted, subdirectories are kept, and failed deletes are ignored.
                File[] files = activity.pageCacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.isFile()) continue;
                        f.delete();
                    }
                }
                return;
            }
            case 4: {
                WebView wv = activity.currentWebView();
                if (wv != null) {
                    String u = wv.getUrl();
                    // Only URLs starting with "http" are reloaded, which covers http and https.
                    // pageLoading is set before loadUrl starts the load.
                    if (u != null && u.startsWith("http")) {
                        activity.pageLoading = true;
                        wv.loadUrl(u);
                    }
                }
                return;
            }
        }
        // The offline page keeps the current URL as its base and history URL, or "about:blank"
        // when the WebView has none.
        WebView wv = activity.currentWebView();
        if (wv != null) {
            String cu = wv.getUrl();
            wv.loadDataWithBaseURL(
                cu != null ? cu : "about:blank",
                "<html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{display:flex;justify-content:center;align-items:center;height:100vh;margin:0;"
                + "font-family:sans-serif;background:#fff;}.c{text-align:center;color:#999;}"
                + ".icon{font-size:60px;margin-bottom:16px;}.t{font-size:18px;margin-bottom:8px;color:#333;}"
                + ".s{font-size:14px;}</style></head><body><div class='c'>"
                + "<div class='icon'>&#9888;</div><div class='t'>\u7f51\u7edc\u8fde\u63a5\u5931\u8d25</div>"
                + "<div class='s'>\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u540e\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5</div>"
                + "</div></body></html>",
                "text/html", "UTF-8", cu != null ? cu : "about:blank");
        }
        // The toast appears even when there is no current WebView.
        Toast.makeText(activity, "\u5f53\u524d\u65e0\u7f51\u7edc\u8fde\u63a5\uff0c\u8bf7\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
    }
}
