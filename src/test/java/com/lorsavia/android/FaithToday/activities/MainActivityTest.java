/*
 * Tests MainActivity, which hosts the library page in a WebView, on Robolectric. start builds the
 * activity and idles the main looper once, and startedUrl takes the next launched activity,
 * asserts it is BrowserActivity and returns its URL extra. The tests cover the library URL and the
 * persisted device id, WebView debugging in debuggable builds, and the routing of links and deep
 * links. They also cover Chrome custom tabs, the login flow through BrowserActivity with its
 * JavaScript callback to the page, and toasts raised by the page bridge.
 */
package com.lorsavia.android.FaithToday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.FaithToday.GtxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idling the main looper runs work posted during setup, such as the page load.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Consumes the started intent, so a second call sees the activity started after it.
     */
    static String startedUrl(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("URLKEY");
    }

    @Test
    public void startShowsSplashAndLoadsLibraryPage() {
        MainActivity activity = start(null);
        GtxApplication app = GtxApplication.instance;
        // The phone id is created on first start and kept in the TtyPrefs preferences under the
        // key deviceid.
        String phoneId = app.getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE).getString("deviceid", null);

        assertEquals(View.VISIBLE, activity.splashImage.getVisibility());
        // Expected URL with no subscriber yet and day mode: hub library path plus app, platform,
        // phoneId, subscriberId, darkmode, notchHt and version parameters.
        assertEquals("http://localhost:8089/demo/library/?app=true&platform=android&phoneId=" + phoneId
                        + "&subscriberId=null&darkmode=false&notchHt=0px&version=1.0",
                shadowOf(activity.webView).getLastLoadedUrl());
        // Reloading the preferences after clearing the field must return the same id, not make a
        // new one.
        app.deviceId = null;
        app.loadPrefs();
        assertEquals(phoneId, app.getAppDeviceId());
    }

    /**
     * Shadow that records the argument of setWebContentsDebuggingEnabled; a value of null means it
     * was never called.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void pageIsOpenToRemoteDebuggingOnlyInDebuggableBuilds() {
        // The static field outlives a single test, so it is reset before the first start.
        RecordingWebView.debugging = null;
        MainActivity activity = start(null);
        assertNull(RecordingWebView.debugging);

        // Marking the application debuggable before the second start must turn WebView debugging
        // on.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(null);
        assertTrue(RecordingWebView.debugging);
    }

    @Test
    public void hubLinksStayInPageAndOthersOpenOutside() {
        MainActivity activity = start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the WebView loads the hub link itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://localhost:8089/demo/library/issue"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "example.com/page"));
        assertEquals("http://example.com/page", startedUrl(activity));
    }

    @Test
    public void deepLinksOpenLibraryOrExternalPage() {
        Intent library = new Intent(Intent.ACTION_VIEW, Uri.parse("gtxlibrary://library"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        MainActivity activity = start(library);
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(library, 0).activityInfo.name);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("http://localhost:8089/demo/library/?"));

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gtxlibrary://external/example.com/news")));
        assertEquals("http://example.com/news", startedUrl(activity));
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void openLinkUsesCustomTabOnlyWhenChromeIsInstalled() {
        MainActivity activity = start(null);
        // Without Chrome installed, an "open" message from the page goes to BrowserActivity.
        String open = "{\"type\":\"open\",\"url\":\"https://example.com/a\"}";
        activity.nativeBridge.openLink(open);
        assertEquals("https://example.com/a", startedUrl(activity));

        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Once com.android.chrome is installed, the same message starts a Chrome custom tab
        // instead.
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        GtxApplication.instance.setStatusBarColor(Color.RED);
        activity.nativeBridge.openLink(open);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(Uri.parse("https://example.com/a"), tab.getData());
        // The tab's toolbar takes the application's status bar colour, here the RED just set.
        assertEquals(Color.RED, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertNotNull(tab.getParcelableExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON"));
        assertNotNull(tab.getBundleExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"));
    }

    @Test
    public void loginOpensBrowserAndReportsSuccessToPage() {
        MainActivity activity = start(null);
        // A login message without successUrl starts nothing, since there is no page that could
        // mark success.
        activity.nativeBridge.openLink("{\"type\":\"login\",\"url\":\"https://example.com/login\",\"expirationDays\":30}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.nativeBridge.openLink("{\"type\":\"login\",\"url\":\"https://example.com/login\","
                + "\"successUrl\":\"https://example.com/done*\",\"expirationDays\":30}");
        // The login browser is started for a result, so MainActivity is told when it closes.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, login).setup().get();
        assertEquals("https://example.com/login", shadowOf(browser.webView).getLastLoadedUrl());

        long before = System.currentTimeMillis();
        shadowOf(browser.webView).getWebViewClient().onPageStarted(browser.webView, "https://EXAMPLE.com/done?ok=1", null);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // rfaEnd is stored as a millisecond string of about now plus 30 days (30 x 86,400,000 =
        // 2,592,000,000 ms), checked to within 2 hours.
        long rfaEnd = Long.parseLong(activity.getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE).getString("rfaEnd", null));
        assertTrue(Math.abs(rfaEnd - before - 30L * 24 * 3600 * 1000) < 2 * 3600 * 1000);

        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        // A RESULT_OK from the login browser is reported to the page by calling
        // window.contentHubAction with a JSON string; the backslashes are that string's quotes
        // escaped once more for Java.
        assertEquals("window.contentHubAction(\"{\\\"type\\\":\\\"login\\\",\\\"platform\\\":\\\"android\\\","
                        + "\\\"response\\\":{\\\"success\\\":\\\"SUCCESS\\\"}}\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void showToastShowsText() {
        // showToast on the page bridge shows the given text as a toast.
        start(null).nativeBridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
