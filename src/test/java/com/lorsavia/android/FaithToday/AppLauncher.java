package com.lorsavia.android.FaithToday;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.lorsavia.android.FaithToday.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host here: not a test, and out of the default test run.
 * It does the host's part only: start the stub hub first (see README), then
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static void runLooperFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runLooperFor(3000);
        // Robolectric's WebView loads nothing: report the page as finished, as a real WebView would
        WebView webView = activity.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        runLooperFor(3000);
        System.out.printf("library page: %s%nstatus bar colour: #%08X%npush token: %s%n",
                shadowOf(webView).getLastLoadedUrl(), GtxApplication.instance.getStatusBarColor(),
                GtxApplication.instance.pushToken);
    }
}
