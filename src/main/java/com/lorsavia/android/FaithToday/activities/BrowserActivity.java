/*
 * Shows a web page inside the app, either a URL passed in the "URLKEY" extra or, when launched
 * with TYPEKEY "login", the login page of the application's LoginRequest. In login mode every page
 * start is compared against the rule's successUrl pattern. On a match it stores a subscription end
 * of today plus expirationDays, returns RESULT_OK and closes. If neither a URL nor a login rule is
 * available, the activity finishes at once. The done, openInBrowser and refresh methods take a
 * View so they can act as click handlers.
 */
package com.lorsavia.android.FaithToday.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.browser.LoginRequest;

import com.lorsavia.android.FaithToday.GtxApplication;
import com.lorsavia.android.FaithToday.R;

import java.util.Calendar;

public class BrowserActivity extends AppCompatActivity {

    public WebView webView;
    public String url;
    /**
     * Stays null unless the intent asks for login and the application holds a rule, which disables
     * success matching.
     */
    public LoginRequest loginRule;
    public ProgressBar progressBar;

    public void done(View v) {
        finish();
    }

    /**
     * The "login" check ignores case, and a missing extra or missing rule leaves loginRule null.
     */
    public void loadLoginRule() {
        String loginCommand = getIntent().getStringExtra("TYPEKEY");
        LoginRequest loginRule = ((GtxApplication) getApplication()).getLoginRule();
        if (loginCommand != null && loginCommand.equalsIgnoreCase("login") && loginRule != null){
            this.loginRule = loginRule;
        }
        }

        @Override
        public void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_browser);

            progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
            webView = (WebView) this.findViewById(R.id.webview);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            // Must run before the URL fallback below, which reads this.loginRule.
            this.loadLoginRule();

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    LoginRequest loginRule = BrowserActivity.this.loginRule;
                    if (loginRule == null || loginRule.successUrl == null) {
                        return;
                    }

                    // Both sides are lowercased, so the match ignores case.
                    String targetUrl = url.toLowerCase();
                    String loginUrl = loginRule.successUrl.toLowerCase();

                    // A leading or trailing "*" in the success URL acts as a wildcard
                    boolean shouldLogin = false;
                    if (loginUrl.endsWith("*")) {
                        loginUrl = loginUrl.substring(0, loginUrl.length() - 1);
                        shouldLogin = targetUrl.startsWith(loginUrl);
                    } else if (loginUrl.startsWith("*")) {
                        loginUrl = loginUrl.substring(1);
                        shouldLogin = targetUrl.endsWith(loginUrl);
                    } else {
                        shouldLogin = targetUrl.equals(loginUrl);
                    }

                    if (shouldLogin) {
                        // E.g. expirationDays 30 sets the end 30 days from now; 0 gives the
                        // current moment.
                        final int DAYS = loginRule.expirationDays;
                        Calendar date = Calendar.getInstance();
                        date.add(Calendar.DATE, DAYS);
                        GtxApplication.instance.setSubscriptionEnd(date.getTime());
                        // MainActivity treats RESULT_OK on request code 1 as a finished login.
                        BrowserActivity.this.setResult(Activity.RESULT_OK);
                        BrowserActivity.this.finish();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false keeps every link inside this WebView.
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // This callback can fire for each failing resource, so one page may show
                    // several toasts.
                    Toast.makeText(BrowserActivity.this, BrowserActivity.this.getString(R.string.errorLoadingPage), Toast.LENGTH_SHORT).show();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("BrowserActivity", String.format("%s @ %d: %s",
                            cm.message(), cm.lineNumber(), cm.sourceId()));
                    // Returning true marks the console message as handled after it is logged.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    BrowserActivity.this.progressBar.setProgress(newProgress);
                    // Progress runs from 0 to 100; the bar shows while loading and hides once it
                    // reaches 100.
                    if (newProgress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });

            Bundle data = getIntent().getExtras();
            url = data.getString("URLKEY");

            // A blank or whitespace-only URL counts as missing and falls back to the login page.
            if (this.url == null || this.url.trim().equals("")) {
                if (this.loginRule == null) {
                    finish();
                    return;
                }

                this.url = loginRule.loginUrl;
            }

            // The title shows the URL, except for about:blank.
            if (!this.url.equals("about:blank")) {
                setTitle(url);
            }

            webView.loadUrl(this.url);
            webView.requestFocus();

        }

        public void openInBrowser (View v){
            // Passes the page currently shown, not the first URL, to the system viewer.
            String url = webView.getUrl();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            v.getContext().startActivity(intent);
        }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the activity's lifecycle on to the WebView so the page pauses and resumes with
        // the screen.
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    public void refresh (View v){
        // Reloads the current page, whichever URL the user has navigated to.
        webView.reload();
    }
}
