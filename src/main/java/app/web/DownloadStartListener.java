/*
 * Decides how to save a file that a WebView page starts downloading. data: URLs go straight to the
 * activity's saveImageFromDataUrl. blob: URLs are read inside the page by script that passes the
 * result as a data URL to the AndroidApp.saveImage bridge. Any other URL is queued with the system
 * DownloadManager into public Downloads, carrying the WebView's cookies for that URL. An exception
 * in any branch ends in one short failure toast.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import info.acgknow.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final WebView      webView;

    public DownloadStartListener(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url, String ua, String cd, String mime, long len) {
        MainActivity act = activity;
        WebView wv = webView;
        try {
            // The data: and blob: checks are null-guarded, so a null url skips both special cases
            // and goes down the DownloadManager path.
            if (url != null && url.startsWith("data:")) {
                act.saveImageFromDataUrl(url);
                return;
            }
            if (url != null && url.startsWith("blob:")) {
                // Blob URLs are only readable inside the page, so fetch them there and hand the data back.
                wv.evaluateJavascript("(function(){try{fetch('" + url + "').then(function(r){return r.blob();}).then(function(b){"
                        + "  var reader=new FileReader();"
                        + "  reader.onloadend=function(){"
                        + "    if(window.AndroidApp)AndroidApp.saveImage(reader.result);"
                        + "  };"
                        + "  reader.readAsDataURL(b);});}catch(e){console.log('blob save error:'+e);}})()", null);
                return;
            }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String filename = URLUtil.guessFileName(url, cd, mime);
            // Copying the WebView's cookies gives the download request the same session the page
            // used.
            String cookies = CookieManager.getInstance().getCookie(url);
            req.addRequestHeader("Cookie", cookies);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager)act.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(act, "\u6b63\u5728\u4e0b\u8f7d: " + filename, Toast.LENGTH_SHORT).show();
            // Non-image downloads, and downloads with no MIME type, step the WebView back one page
            // when it has history. Image downloads leave the current page in place.
            if (mime == null || !mime.startsWith("image/")) {
                if (wv.canGoBack()) {
                    wv.goBack();
                }
            }
        } catch (Exception e) {
            // Exceptions from URI parsing, the script call or enqueueing all reach this toast.
            Toast.makeText(act, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }
}
