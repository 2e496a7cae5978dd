/*
 * Receives the result of a file picker opened for a WebView file input. It passes the picked Uri
 * to the callback stored on the activity, then clears that field so each pending request is
 * answered once.
 */
package app.web;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import info.acgknow.app.MainActivity;

public final class FileChooserCallback implements ActivityResultCallback {
    public final MainActivity activity;

    public FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        ActivityResult res = (ActivityResult)result;
        MainActivity act = activity;
        // When no callback is pending, because it was already answered or never set, the result is
        // dropped.
        if (act.fileChooserCallback == null) {
            return;
        }
        Uri[] results = null;
        // Only the single Uri from getDataString is used. A cancelled pick or missing data sends
        // null, which the WebView treats as nothing chosen.
        if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null) {
            String dataStr = res.getData().getDataString();
            if (dataStr != null) {
                results = new Uri[]{Uri.parse(dataStr)};
            }
        }
        act.fileChooserCallback.onReceiveValue(results);
        act.fileChooserCallback = null;
    }
}
