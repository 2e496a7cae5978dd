/*
 * Handles the confirm button of an update prompt. It queues the APK at the stored URL with the
 * system DownloadManager and records the returned id on the activity. If building or queuing the
 * request throws, it opens the same URL with an ACTION_VIEW intent instead.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import info.acgknow.app.MainActivity;

public final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String      downloadUrl;
    public final String      versionName;

    public DownloadConfirmListener(MainActivity activity, String downloadUrl, String versionName) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.versionName = versionName;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        String url = downloadUrl;
        String vn = versionName;
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("SAMPLEAPP v" + vn);
            req.setDescription("正在下载更新...");
            // The notification is shown while the file downloads and stays after it completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is the fixed prefix, "_v", the version and ".apk", so version "1.2.3"
            // lands in public Downloads as "<prefix>_v1.2.3.apk".
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SAMPLEAPP_v" + vn + ".apk");
            req.setMimeType("application/vnd.android.package-archive");
            DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Each confirm overwrites downloadId, so the activity only holds the id of the most
            // recent queued update.
            activity.downloadId = dm.enqueue(req);
            Toast.makeText(activity, "开始下载更新...", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Fall back to opening the download link in a browser.
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no activity can open the URL either, that failure is swallowed and the user
                // sees nothing.
                activity.startActivity(it);
            } catch (Exception ignored) {}
        }
    }
}
