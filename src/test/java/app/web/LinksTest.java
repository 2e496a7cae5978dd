/*
 * Drives MainActivity under Robolectric against the site server that SiteTest provides, and checks
 * how the app hands work outside the page. It covers links that open another WebView or an outside
 * app, JavaScript alerts and confirms, the file chooser, downloads by URL, data URL and blob, the
 * version check with its update dialog, and the announcement overlay. Each test launches a fresh
 * activity and reads the outcome from shadows: started intents, dialogs, toasts, DownloadManager
 * requests and calls on the WebView.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import info.acgknow.app.MainActivity;
import info.acgknow.app.PageLoad;
import info.acgknow.app.SiteTest;
import info.acgknow.app.Start;
import info.acgknow.app.StubSite;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Links, dialogs, uploads, downloads, the update check and the announcement. */
public class LinksTest extends SiteTest {
    private MainActivity activity;
    private WebView view;

    /**
     * Every test calls this first; both fields stay null until it runs.
     */
    private void launch() {
        activity = Start.launch();
        view = activity.currentWebView();
    }

    /**
     * Runs Start.settle before reading; getNextStartedActivity removes the intent it returns, so
     * each call yields the next one, or null when none is left.
     */
    private Intent nextStarted() {
        Start.settle(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksStayOpenOnTopOrLeaveTheApp() {
        // Answers 302 with no body (length -1) and a cloud-drive Location, so following this
        // redirect has to end in an outside app.
        site.server.createContext("/drive", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://pan.baidu.com/s/2");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        launch();
        MainWebViewClient client = (MainWebViewClient) shadowOf(view).getWebViewClient();
        String other = site.base.replace("127.0.0.1", "localhost") + "/";
        // A page on the home host returns false, and the WebView loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(view, new PageLoad(site.base + "/page/2/", "GET", true)));
        // A foreign host is taken over: it opens in a second WebView pushed on top, which becomes
        // the current one.
        assertTrue(client.shouldOverrideUrlLoading(view, new PageLoad(other, "GET", true)));
        assertEquals(2, activity.webViews.size());
        assertEquals(other, activity.currentWebView().getUrl());
        // Back closes the top WebView, shrinking both the list and the container to one.
        activity.onBackPressed();
        assertEquals(1, activity.webViews.size());
        assertEquals(1, activity.webViewContainer.getChildCount());

        // A non-http scheme leaves the app as an ACTION_VIEW intent carrying the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, new PageLoad("mailto:editor@example.org", "GET", true)));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:editor@example.org", mail.getDataString());
        // Cloud-drive links leave the app as well, even though they are https.
        assertTrue(client.shouldOverrideUrlLoading(view, new PageLoad("https://pan.baidu.com/s/1", "GET", true)));
        assertEquals("https://pan.baidu.com/s/1", nextStarted().getDataString());
        // fetchPage follows the 302 from /drive; reaching a cloud-drive URL yields an empty body
        // and starts the outside app with the final URL.
        assertTrue(activity.fetchPage(site.base + "/drive", null, 0).length == 0);
        assertEquals("https://pan.baidu.com/s/2", nextStarted().getDataString());
        // Resuming after leaving the app reloads the page exactly once and leaves reloadOnResume
        // false.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertFalse(activity.reloadOnResume);
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void alertAndConfirmResolveTheirResultByButtonAndByCancel() {
        launch();
        // All five JsResults report to this one list; the checks at the end expect only the first
        // three in it.
        List<JsResult> confirmed = new ArrayList<>();
        JsResult[] results = new JsResult[5];
        for (int i = 0; i < results.length; i++) {
            results[i] = new JsResult(confirmed::add);
        }
        ChromeClient chrome = new ChromeClient(activity);
        // An alert shows its message, and the final checks require it to confirm whether its
        // button is pressed or the dialog is cancelled.
        chrome.onJsAlert(view, site.base, "saved", results[0]);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("saved", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onJsAlert(view, site.base, "saved", results[1]);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // A confirm follows the choice: the positive button confirms, while the negative button
        // and a dismissal both cancel.
        chrome.onJsConfirm(view, site.base, "delete?", results[2]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onJsConfirm(view, site.base, "delete?", results[3]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chrome.onJsConfirm(view, site.base, "delete?", results[4]);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Runs whatever the dialogs queued on the main thread before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(results[0], results[1], results[2]), confirmed);
        assertTrue(shadowOf(results[3]).wasCancelled());
        assertTrue(shadowOf(results[4]).wasCancelled());
    }

    @Test
    public void theFileChooserHandsThePickedFileOrNothingToThePage() {
        launch();
        List<Uri[]> picked = new ArrayList<>();
        // A page request for one image; createIntent gives the GET_CONTENT intent that the app is
        // expected to start for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> page = picked::add;
        ChromeClient chrome = new ChromeClient(activity);
        // The chooser is started for a result, and the page callback is answered only once that
        // result comes back.
        chrome.onShowFileChooser(view, page, params);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // RESULT_OK with data gives the page a one-element array holding that Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        chrome.onShowFileChooser(view, page, params);
        // A cancelled pick still calls the page callback, with null in place of an array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, picked.get(0));
        assertNull(picked.get(1));
        // Once it has answered, the activity no longer holds the callback.
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void downloadsGoThroughDownloadManagerOrAreSavedFromTheirDataUrl() {
        launch();
        // Sets the login cookie so the DownloadManager request can be checked for carrying it in
        // its first header.
        CookieManager.getInstance().setCookie(site.base, "wordpress_logged_in_stub=user");
        DownloadStartListener downloads = new DownloadStartListener(activity, view);
        downloads.onDownloadStart(site.base + "/files/a.zip", "ua", "attachment; filename=a.zip", "application/zip", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(site.base + "/files/a.zip"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().get(0).second.contains("wordpress_logged_in_stub=user"));

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A base64 data URL is decoded and written into the public Downloads folder, giving
        // exactly one .png file.
        downloads.onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "ua", null, "image/png", 8);
        assertEquals(1, downloadsDir.listFiles((dir, name) -> name.endsWith(".png")).length);
        // A data URL without ;base64 is not saved, and a failure toast is shown instead.
        downloads.onDownloadStart("data:image/png,not-base64", "ua", null, "image/png", 8);
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());

        // For a blob URL the app evaluates page script that reads the blob and sends reader.result
        // to AndroidApp.saveImage; the test then plays the page's part by calling saveImage with a
        // JPEG data URL.
        downloads.onDownloadStart("blob:" + site.base + "/b1", "ua", null, "image/jpeg", 8);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("AndroidApp.saveImage(reader.result)"));
        ((WebBridge) shadowOf(view).getJavascriptInterface("AndroidApp")).saveImage("data:image/jpeg;base64,/9j/4AAQ");
        // Idles the main looper so work queued by saveImage runs before the Downloads folder is
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloadsDir.listFiles((dir, name) -> name.endsWith(".jpeg")).length);
    }

    @Test
    public void aNewerVersionOffersTheApkAndNoOtherDoes() {
        launch();
        // Launching has already run the version check, which offered 1.0.1 and showed the update
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 v1.0.1", shadowOf(dialog).getTitle());
        // Accepting queues the APK with DownloadManager, and activity.downloadId is the id that
        // request received.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(Uri.parse(site.base + "/app-1.0.1.apk"), shadowOf(shadowOf(manager).getRequest(activity.downloadId)).getUri());

        // Answers of 1.0.0 and 0.9.12 must raise no new dialog, so the latest dialog stays the one
        // from launch.
        for (String version : new String[] {"1.0.0", "0.9.12"}) {
            site.server.createContext("/v" + version, exchange -> {
                // Each answer is the StubSite.encrypt text of the version, a bar and an APK URL.
                byte[] text = StubSite.encrypt(version + "|" + site.base + "/old.apk").getBytes();
                exchange.sendResponseHeaders(200, text.length);
                exchange.getResponseBody().write(text);
                exchange.close();
            });
            // Points the check at this answer through a system property, then reruns it on the
            // current thread with StartupTask.run.
            System.setProperty("app.versionUrlPrimary", site.base + "/v" + version);
            new StartupTask(activity, 1).run();
            Start.settle(activity);
            assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        }

        // Confirming with a market: URL starts an outside activity for it rather than a download.
        new DownloadConfirmListener(activity, "market://details?id=app", "1.0.1").onClick(dialog, 0);
        assertEquals("market://details?id=app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAnnouncementShowsAndItsCloseButtonOrBackgroundHidesIt() {
        launch();
        // Launch shows the overlay, with the announcement HTML loaded into its own WebView.
        assertEquals(View.VISIBLE, activity.announcementOverlay.getVisibility());
        assertTrue(shadowOf(activity.announcementWebView).getLastLoadDataWithBaseURL().data.contains("The stand-in site is up."));
        // A tap on the card itself must not close it; only the close button or the background
        // does.
        activity.findViewById(info.acgknow.app.R.id.announcement_card).performClick();
        assertEquals(View.VISIBLE, activity.announcementOverlay.getVisibility());
        activity.findViewById(info.acgknow.app.R.id.announcement_close).performClick();
        assertEquals(View.GONE, activity.announcementOverlay.getVisibility());
        // UiUpdateTask runs with new HTML, and a tap on the background afterwards must leave the
        // overlay gone.
        new UiUpdateTask(activity, "<p>again</p>", 0).run();
        activity.announcementOverlay.performClick();
        assertEquals(View.GONE, activity.announcementOverlay.getVisibility());
    }
}
