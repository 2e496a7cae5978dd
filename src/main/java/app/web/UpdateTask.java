/*
 * Runnable with two jobs, chosen by kind: kind 0 shows an update prompt on the main activity, and
 * any other kind refreshes a cached file for the web view client. The untyped owner, payload and
 * detail fields are cast according to kind. A caller must therefore pass matching objects, or
 * run() fails with a ClassCastException.
 */
package app.web;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import info.acgknow.app.MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import tasks.ReloadRunnable;

public final class UpdateTask implements Runnable
{
    public final int kind;
    public final Object owner;
    public final String label;
    public final Object payload;
    public final Object detail;

    public UpdateTask(Object owner, String label, Serializable payload, Object detail, int kind)
    {
        this.kind = kind;
        this.owner = owner;
        this.label = label;
        this.payload = payload;
        this.detail = detail;
    }
    @Override
    public final void run() {
        if (kind == 0) {
            // Update prompt: label is the new version, payload the download URL, detail the change log
            MainActivity activity = (MainActivity) owner;
            String url = (String) payload;
            String changeLog = (String) detail;

            // The positive button hands the URL and version to DownloadConfirmListener; the
            // negative button only dismisses, and back presses or outside taps can't cancel the
            // dialog.
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 v" + label)
                    .setMessage(changeLog)
                    .setPositiveButton(
                            "立即更新",
                            new DownloadConfirmListener(
                                    activity, url, label))
                    .setNegativeButton("稍后提醒", null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Refresh a cached file in the background and notify the UI if it changed
        MainWebViewClient webViewClient = (MainWebViewClient) owner;
        Map<String, String> headers = (Map<String, String>) payload;
        File file = (File) detail;

        byte[] data = webViewClient.activity.fetchWithRedirects(label, headers, 0);

        // Only a real response over 500 bytes replaces the cache: null, the shared EMPTY_BYTES
        // instance (checked by identity) and short bodies such as a 300-byte reply all leave the
        // file untouched.
        if (data != null && data != MainActivity.EMPTY_BYTES && data.length > 500) {
            boolean changed;
            try {
                changed = !Arrays.equals(
                        MainActivity.readFileBytes(file), data);
                if (changed) webViewClient.activity.writeFileAtomically(file, data);
            } catch (Exception e) {
                // If the cached file can't be read, the new data is written anyway and counted as
                // a change.
                webViewClient.activity.writeFileAtomically(file, data);
                changed = true;
            }
            if (changed) {
                // Posting to the main looper runs the reload, kind 2 for the fetched URL, off the
                // thread that did the download.
                new Handler(Looper.getMainLooper()).post(
                        new ReloadRunnable(webViewClient, 2, label));
            }
        }
    }
}
