// The host's start command (see README): starts the stand-in site, launches MainActivity under
// Robolectric, the Android host here, lets the start-up work finish and prints what the screen
// holds. Not a test: the default test run leaves it out.
package info.acgknow.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StubSite.start();
        MainActivity activity = launch();
        WebView page = activity.currentWebView();
        if (page != null) {
            PageLoad.open(activity, page);
        }
        System.out.println("page: " + (page == null ? "none" : page.getUrl()));
        System.out.println("shown: splash " + shows(activity.splashScreen) + ", page " + shows(page)
                + ", announcement " + shows(activity.announcementOverlay));
        ShadowWebView.LoadDataWithBaseURL note = shadowOf(activity.announcementWebView).getLastLoadDataWithBaseURL();
        System.out.println("announcement: " + (note == null ? "none" : note.data));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("update dialog: " + (dialog == null ? "none"
                : shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()));
    }

    private static boolean shows(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Launches MainActivity on a device with internet and runs it until its start-up work is done. */
    public static MainActivity launch() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the main looper and the activity's executor until neither has work left. */
    public static void settle(MainActivity activity) {
        // The one worker runs tasks in order: a task that finds the queue empty runs last.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.executor;
        boolean drained;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                drained = executor.submit(() -> executor.getQueue().isEmpty()).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        } while (!drained || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
