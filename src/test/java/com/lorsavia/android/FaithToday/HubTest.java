/*
 * Exercises the app's hub calls against HubServer, which is run as a separate Java process for the
 * whole class, and reads that process's console output to see the registrations it receives.
 * startHub launches the process and blocks until its "hub listening" line appears. A daemon thread
 * then moves every later output line into hubLines, which tests read one line at a time with a
 * 20-second limit. Most tests start MainActivity and turn the main looper until the fetched config
 * sets a status bar colour. They then check the light and dark colours, push token registration,
 * subscriber id persistence and error handling.
 */
package com.lorsavia.android.FaithToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.remote.ApiResponse;
import app.remote.AppConfig;
import app.remote.AppConfigApi;
import app.remote.JsonHttpClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.FaithToday.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs that talk to the hub, against the stub hub in stubs/hub started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * Hub process shared by all tests in the class; it is created in startHub and ended in
     * stopHub.
     */
    static Process hub;
    /**
     * Output lines of the hub, in order, with stderr merged in; tests consume one line per
     * expected event.
     */
    static final BlockingQueue<String> hubLines = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startHub() throws Exception {
        // Runs the single source file with the same JDK that runs the tests; the relative path
        // means the working directory must be the project root.
        hub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/hub/HubServer.java")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(hub.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    hubLines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader does not keep the test JVM alive after the hub's output ends.
        reader.setDaemon(true);
        reader.start();
        // poll returns null after 20 seconds of silence, so a hub that never starts makes
        // startsWith throw and fails the class setup.
        assertTrue(nextHubLine().startsWith("hub listening"));
    }

    @AfterClass
    public static void stopHub() throws Exception {
        // waitFor makes sure the process has exited before the class finishes, so the next run can
        // bind the port again.
        hub.destroy();
        hub.waitFor();
    }

    static String nextHubLine() throws InterruptedException {
        // Returns null instead of blocking forever when no line arrives within 20 seconds.
        return hubLines.poll(20, TimeUnit.SECONDS);
    }

    static MainActivity startAndFetchConfig() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Colour 0 is taken to mean that no config has been applied yet; up to 200 rounds of 50 ms
        // gives about 10 seconds before giving up.
        for (int i = 0; i < 200 && GtxApplication.instance.getStatusBarColor() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void lightConfigColoursStatusBar() throws Exception {
        MainActivity activity = startAndFetchConfig();
        // Opaque white, 0xFFFFFFFF, which is the colour the light config is expected to produce.
        int white = Color.argb(255, 255, 255, 255);
        assertEquals(white, GtxApplication.instance.getStatusBarColor());
        // The colour must reach the window as well as the application's stored value.
        assertEquals(white, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The light status bar flag asks for dark icons, so they stay readable on the white bar.
        assertNotEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // A config whose supportEmail holds three comma-separated parts and whose termsUrl is
        // "LIGHT" is expected to leave the colour at white.
        AppConfig threeParts = new AppConfig();
        threeParts.supportEmail = "1,2,3";
        threeParts.termsUrl = "LIGHT";
        activity.applyAppConfig(threeParts);
        assertEquals(white, GtxApplication.instance.getStatusBarColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkConfigColoursStatusBar() throws Exception {
        MainActivity activity = startAndFetchConfig();
        assertEquals(Color.argb(255, 20, 20, 20), GtxApplication.instance.getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void hubErrorsThrow() {
        // getJson is expected to throw both on an error status and on a failed connection.
        JsonHttpClient<ApiResponse> client = new JsonHttpClient<>();
        // the hub answers 400 to a push token without its parameters
        assertThrows(Exception.class, () -> client.getJson(AppConfigApi.baseUrl() + "pushtoken", null, ApiResponse.class));
        // nothing listens here
        assertThrows(Exception.class, () -> client.getJson("http://localhost:1/gtxapi/appConfig", null, AppConfig.class));
    }

    @Test
    public void finishedPageRegistersPushToken() throws Exception {
        MainActivity activity = startAndFetchConfig();
        WebView webView = activity.webView;
        // Robolectric's WebView loads nothing, so the test reports the page as finished itself,
        // which is what starts push registration.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        // Once the page is finished the WebView is shown and the splash image is removed from the
        // layout.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.splashImage.getVisibility());
        GtxApplication app = GtxApplication.instance;
        // getInstanceId returns the token kept in SharedPreferences, so it matches the token the
        // app stored and sent.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, app.pushToken);
        // The hub prints subscriberId=null because no subscriber id was given before this
        // registration.
        assertEquals("registered phoneId=" + app.getAppDeviceId() + " pushTokenId=" + token + " subscriberId=null",
                nextHubLine());
    }

    @Test
    public void subscriberIdIsKeptAndReRegistered() throws Exception {
        MainActivity activity = startAndFetchConfig();
        GtxApplication app = GtxApplication.instance;
        // With a push token already known, setting a subscriber id through the page bridge must
        // register again at once with both values.
        app.setPushToken("known-token");
        activity.nativeBridge.setAppSubscriberId("subscriber-8");
        assertEquals("registered phoneId=" + app.getAppDeviceId() + " pushTokenId=known-token subscriberId=subscriber-8",
                nextHubLine());

        // Clearing the in-memory field and reloading the preferences shows that the id was saved
        // rather than only held in memory.
        app.subscriberId = null;
        app.loadPrefs();
        assertEquals("subscriber-8", app.getSubscriberId());
        activity.loadLibraryPage();
        // The reloaded id is carried as a query parameter of the library page URL.
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("&subscriberId=subscriber-8&"));
    }
}
