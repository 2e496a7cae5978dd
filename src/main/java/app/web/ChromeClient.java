/*
 * Replaces the WebView's default page dialogs, file picker and load feedback with ones run through
 * the main activity. Alert and confirm calls become modal AlertDialogs whose listeners resolve the
 * page's JsResult. File chooser requests go to the activity's launcher, and the pending callback
 * is kept on the activity. Progress updates drive the loading bar and swap the splash screen for
 * the web view.
 */
package app.web;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import info.acgknow.app.MainActivity;

public final class ChromeClient extends WebChromeClient
{
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage cm) {
        // Console messages are consumed without any output
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The button and the cancel path both confirm, because an alert has only one outcome; the
        // page's script waits until the JsResult is resolved.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .setCancelable(false).show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Positive confirms and negative cancels, so the page's confirm() returns true or false; a
        // cancel also gives false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new JsDialogClickListener(result, 0))
                .setNegativeButton("取消", new JsDialogClickListener(result, 1))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .setCancelable(false).show();
        return true;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser that is still pending gets null first, so the earlier request resolves as
        // cancelled before its callback is replaced.
        if (activity.fileChooserCallback != null) {
            activity.fileChooserCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;
        try {
            Intent intent = fileChooserParams.createIntent();
            activity.fileChooserLauncher.launch(intent);
        } catch (Exception e) {
            activity.fileChooserCallback.onReceiveValue(null);
            activity.fileChooserCallback = null;
        }
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        activity.loadingProgress.setProgress(progress);
        activity.loadingProgress.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        // Above 15 the page is shown before loading ends; for example, progress 20 keeps the bar
        // visible at 20 but already hides the splash.
        if (progress > 15) {
            if (webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
            }
            if (activity.splashScreen.getVisibility() == View.VISIBLE) {
                activity.splashScreen.setVisibility(View.GONE);
            }
        }
    }
}
