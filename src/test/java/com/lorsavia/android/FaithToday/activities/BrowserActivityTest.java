/*
 * Tests BrowserActivity, the in-app browser, on Robolectric in two modes. In URL mode it loads the
 * URLKEY extra, tracks the page's progress and serves the open-in-browser, refresh and done
 * buttons. In login mode (TYPEKEY "login") it finishes itself as soon as a started page matches
 * the application's login rule success URL.
 */
package com.lorsavia.android.FaithToday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;

import app.browser.LoginRequest;

import com.lorsavia.android.FaithToday.GtxApplication;
import com.lorsavia.android.FaithToday.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * setup takes the activity through create, start and resume, so the page is already requested
     * when this returns.
     */
    static BrowserActivity open(String url) {
        Intent intent = new Intent(GtxApplication.appContext, BrowserActivity.class).putExtra("URLKEY", url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void loadsUrlFollowsProgressAndButtonsWork() {
        String url = "https://example.com/news";
        BrowserActivity browser = open(url);
        assertEquals(url, shadowOf(browser.webView).getLastLoadedUrl());
        // In URL mode the window title is the URL itself.
        assertEquals(url, browser.getTitle());

        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        // The bar shows progress below 100 and becomes INVISIBLE, still keeping its space, at 100.
        chrome.onProgressChanged(browser.webView, 40);
        assertEquals(40, browser.progressBar.getProgress());
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        chrome.onProgressChanged(browser.webView, 100);
        assertEquals(View.INVISIBLE, browser.progressBar.getVisibility());

        // Null request and error arguments are accepted; any load error shows the errorLoadingPage
        // toast.
        shadowOf(browser.webView).getWebViewClient().onReceivedError(browser.webView, null, null);
        assertEquals(browser.getString(R.string.errorLoadingPage), ShadowToast.getTextOfLatestToast());

        // Open-in-browser hands the original URL to other apps as ACTION_VIEW.
        browser.findViewById(R.id.openInBrowser).performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(url), view.getData());
        browser.findViewById(R.id.refresh).performClick();
        // Refresh reloads the current page once and does not start a new load of the URL.
        assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.done).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void noUrlAndNoLoginRuleCloses() {
        // With an empty URL and no login type there is nothing to show, so the activity finishes
        // during setup.
        assertTrue(open("").isFinishing());
    }

    @Test
    public void successUrlMatchesExactlyOrByWildcardIgnoringCase() {
        // Each row gives the rule's success URL, the URL of the page that starts, and whether the
        // browser must finish. A leading * matches any prefix, case is ignored, and a plain URL
        // must match in full, not just as a prefix.
        String[][] cases = {
                {"https://example.com/welcome", "https://Example.com/Welcome", "true"},
                {"*/welcome", "https://example.com/WELCOME", "true"},
                {"https://example.com/welcome", "https://example.com/welcome/more", "false"},
                {"*/welcome", "https://example.com/login", "false"},
        };
        // Each case installs a fresh login rule on the application before building the login
        // browser, because the browser reads the rule from there.
        for (String[] c : cases) {
            LoginRequest rule = new LoginRequest();
            rule.loginUrl = "https://example.com/login";
            rule.successUrl = c[0];
            rule.expirationDays = 7;
            GtxApplication.instance.setLoginRule(rule);
            Intent intent = new Intent(GtxApplication.appContext, BrowserActivity.class).putExtra("TYPEKEY", "login");
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
            // The match is made when a page starts loading, before it finishes.
            shadowOf(browser.webView).getWebViewClient().onPageStarted(browser.webView, c[1], null);
            // The message names both URLs so a failing row can be identified.
            assertEquals(c[0] + " ~ " + c[1], Boolean.parseBoolean(c[2]), browser.isFinishing());
        }
    }
}
