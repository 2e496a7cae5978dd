/*
 * Runnable that applies one result, selected by mode. Mode 0 shows announcement HTML in the
 * overlay WebView. Mode 1 applies a resolved home URL: it keeps the WebViews when the URL matches
 * the saved one, and otherwise saves the new URL and rebuilds the WebView list. Mode 2 fetches a
 * page with browser-like headers and stores it in the page cache. Any other mode passes the URL to
 * openExternalApp.
 */
package app.web;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import info.acgknow.app.MainActivity;
import info.acgknow.app.NativeHelper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class UiUpdateTask implements Runnable {
    public final int     mode;
    public final MainActivity activity;
    /**
     * Holds the announcement HTML in mode 0 and a URL in every other mode.
     */
    public final String url;

    public UiUpdateTask(MainActivity activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String html = this.url;
                WebView announcementView = activity.announcementWebView;
                // If either the overlay or its WebView is missing, the HTML is dropped silently.
                if (announcementView != null && activity.announcementOverlay != null) {
                    announcementView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    activity.announcementOverlay.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 1: {
                LinkedList<WebView> wvs = activity.webViews;
                if (url != null) {
                    Uri parsed = Uri.parse(url);
                    // homeHost is updated from every non-null URL, including when nothing else
                    // changes.
                    activity.homeHost = parsed.getHost();
                    String lastUrl = activity.loadLastUrl();
                    // When the URL matches the saved one, existing WebViews are kept, and a new
                    // one is created only when the list is empty.
                    if (lastUrl != null && lastUrl.equals(url)) {
                        if (!wvs.isEmpty()) return;
                        activity.loadInNewWebView(url);
                        return;
                    }
                    // Remember the new home URL encrypted, then drop the pages of the old one.
                    try {
                        // The URL is encrypted with AES/CBC/PKCS5Padding, using the key from
                        // NativeHelper.getKeyBytes and the fixed MainActivity.FALLBACK_IV. It is
                        // then Base64-encoded and stored as "last_url" in "app_config". If any of
                        // this throws, saving is skipped but the WebViews are still rebuilt.
                        byte[] keyBytes = NativeHelper.getKeyBytes();
                        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                        IvParameterSpec ivSpec = new IvParameterSpec(MainActivity.FALLBACK_IV);
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                        byte[] encrypted = cipher.doFinal(url.getBytes("UTF-8"));
                        String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
                        activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("last_url", encoded).apply();
                    } catch (Exception ex) {
                    }
                    // Each old WebView is detached from the container before it is stopped and
                    // destroyed. The list is then cleared, so loadInNewWebView starts from an
                    // empty list.
                    for (WebView wv : wvs) {
                        activity.webViewContainer.removeView(wv);
                        wv.stopLoading();
                        wv.destroy();
                    }
                    wvs.clear();
                    activity.loadInNewWebView(url);
                } else if (wvs.isEmpty()) {
                    // A null URL with no WebView leaves the splash screen visible.
                    activity.splashScreen.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 2: {
                Map<String, String> headers = new HashMap<String, String>();
                String userAgent = activity.userAgent;
                if (userAgent != null) {
                    // The User-Agent header is added only when the activity has one.
                    headers.put("User-Agent", userAgent);
                }
                headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                headers.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
                byte[] data = activity.fetchWithRedirects(url, headers, 0);
                // Only bodies longer than 500 bytes are cached. null, the shared EMPTY_BYTES
                // marker (compared by identity) and short bodies are skipped, so a 300-byte
                // response never reaches the cache file.
                if (data != null && data != MainActivity.EMPTY_BYTES && data.length > 500) {
                    File cacheFile = activity.cacheFileFor(url);
                    activity.writeFileAtomically(cacheFile, data);
                }
                return;
            }
        }
        // Reached by every mode other than 0, 1 and 2.
        activity.openExternalApp(url);
    }
}
