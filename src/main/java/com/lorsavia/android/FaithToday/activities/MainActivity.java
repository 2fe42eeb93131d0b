/*
 * Hosts the main web app in a WebView and links it with native features. onCreate starts a
 * background fetch of remote config, whose colors restyle the status bar. It exposes the
 * JavaScript bridge as "NativeApp" and waits for the first layout to measure the top inset. It
 * then routes the launch deep link either to the library page or to BrowserActivity for an
 * external URL. After each finished page it hides the splash image, fetches the Firebase token and
 * registers it. Links to hosts other than hubUrl open elsewhere, and a successful login result is
 * reported to the page through window.contentHubAction.
 */
package com.lorsavia.android.FaithToday.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import app.remote.AppConfig;
import app.remote.AppConfigApi;
import app.browser.BrowserLauncher;
import app.webbridge.WebAppInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.FaithToday.GtxApplication;
import com.lorsavia.android.FaithToday.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = MainActivity.class.getSimpleName();

    public WebView webView;
    public ImageView splashImage;
    /**
     * Null until the first onPageFinished sets it to true.
     */
    public Boolean pageLoaded;
    public WebAppInterface nativeBridge;
    /**
     * Top inset in dp, 0 until the first global layout; loadLibraryPage sends it as notchHt.
     */
    public int notchHeight;

    /**
     * Picks the color and style fields by dark mode: serverUrl and privacyUrl when dark,
     * supportEmail and termsUrl otherwise. The color is a comma-separated decimal "r,g,b,a"
     * string, e.g. "255,0,0,255" for opaque red; null or fewer than four parts leaves the bar
     * unchanged.
     */
    public void applyAppConfig(AppConfig appConfig) {
        if (appConfig == null) {
            return;
        }

        GtxApplication app = GtxApplication.instance;
        Boolean darkMode = MainActivity.isDarkMode(this);

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        String statusBarColor =  darkMode ? appConfig.serverUrl : appConfig.supportEmail;
        String statusBarStyle =  darkMode ? appConfig.privacyUrl : appConfig.termsUrl;

        if (statusBarColor == null)
            return;

        String[] colors = statusBarColor.split(",");

        if (colors.length < 4)
            return;

        // Each part is parsed as a decimal integer, so a non-numeric part throws
        // NumberFormatException; parts after the fourth are ignored.
        Integer red = new Integer(colors[0]);
        Integer green = new Integer(colors[1]);
        Integer blue = new Integer(colors[2]);
        Integer alpha = new Integer(colors[3]);
        // Color.argb takes alpha first, so the config order r,g,b,a is rearranged here.
        int convertedColor = Color.argb(alpha, red, green, blue);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(convertedColor);
            // Stored on the application so other code can read the applied color through
            // getStatusBarColor.
            app.setStatusBarColor(convertedColor);
            View decor = getWindow().getDecorView();
            // Any style other than "LIGHT" replaces all system UI flags with the light-status-bar
            // flag, while the "LIGHT" branch keeps the other flags.
            if (!statusBarStyle.equals("LIGHT")) {
                // Dark status bar icons.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // Light status bar icons: clear the light status bar flag from the current flags.
                int flags = decor.getSystemUiVisibility();
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Fetches the config on a worker thread and applies it on the UI thread in onPostExecute. A
     * failed fetch is logged and yields null, which applies nothing.
     */
    public class FetchConfigTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            AppConfig config = null;

            try {
                AppConfigApi appConfigApi = new AppConfigApi();
                config = appConfigApi.fetchAppConfig();
            } catch (Exception e) {
                Log.e(TAG, "Error fetching appConfig from the server ", e);
            }

            return config;
        }

        @Override
        public void onPostExecute(Object result) {
            AppConfig appConfig = (AppConfig) result;
            if (appConfig != null) {
                Log.d(TAG, "Successfully fetched appConfig ");
                MainActivity.this.applyAppConfig(appConfig);
            }
        }
    }

    /**
     * Builds {"type":"login","platform":"android","response":{"success":"SUCCESS"}} and passes it
     * to the page's contentHubAction function.
     */
    public void sendLoginResult() {
        JSONObject json = new JSONObject();
        JSONObject response = new JSONObject();

        try {
            json.put("type", "login");
            json.put("platform", "android");
            json.put("response", response);
            response.put("success", "SUCCESS");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(json);
        // Escapes double quotes so the JSON can sit inside a double-quoted JavaScript string, e.g.
        // {"type":"login"} becomes {\"type\":\"login\"}.
        String content = json.toString().replace("\"", "\\\"");
        final String bridgeMethod = "window.contentHubAction(\"" + content + "\")";
        webView.evaluateJavascript(bridgeMethod, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK, which BrowserActivity returns after a success-URL
        // match, triggers the report; every other result is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Log.i(TAG, "successful login");
            this.sendLoginResult();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebView remote debugging is turned on below only for debuggable builds.
        boolean debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        super.onCreate(savedInstanceState);

        // On Android P and later, short-edges mode lets the window draw into the display cutout;
        // it is set before setContentView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        setContentView(R.layout.activity_main);

        final ViewGroup decorGroup = (ViewGroup)getWindow().getDecorView();
        ViewTreeObserver vto = decorGroup.getViewTreeObserver();
        // Runs once, because the listener removes itself. The top of the visible frame is the
        // pixel height above the content, converted to dp. Deep-link handling waits here so
        // notchHeight is known before any library URL is built.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect visibleFrame = new Rect();
                decorGroup.getWindowVisibleDisplayFrame(visibleFrame);
                notchHeight = visibleFrame.top;
                Log.d("status height", notchHeight + "");
                notchHeight = pixelsToDp(notchHeight, MainActivity.this);

                handleDeepLink(getIntent().getDataString());
            }
        });

        // Any exception while starting the config task is ignored, and the page still loads
        // without config.
        try {
            FetchConfigTask configTask = new MainActivity.FetchConfigTask();
            configTask.execute(new AppConfig[0]);
        } catch (Exception e) {
        }

        this.nativeBridge = new WebAppInterface(this);

        this.splashImage = (ImageView) this.findViewById(R.id.splashImageview);
        this.webView = (WebView) this.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && debugMode) {
            this.webView.setWebContentsDebuggingEnabled(true);
        }

        // Page scripts reach nativeBridge as window.NativeApp.
        webView.addJavascriptInterface(nativeBridge, "NativeApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (splashImage != null) {
                    splashImage.setVisibility(View.GONE);
                }

                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            String msg = "Current devicetoken:" + token;

                            Log.d(TAG, msg);

                            try {
                                GtxApplication app = GtxApplication.instance;
                                app.setPushToken(token);
                                app.registerPushToken(token);

                                Log.d(TAG, "saved pushtoken:" + token);
                            } catch (Exception e) {
                                Log.d(TAG, "could not save pushtoken:" + e.getMessage());
                            }
                        } else {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (Uri.parse(MainActivity.this.getString(R.string.hubUrl)).getHost().equals(Uri.parse(url).getHost())) {
                    return false;
                }

                String fullUrl = url;
                if (url == null) {
                    return true;
                }

                if (!url.startsWith("http")) {
                    fullUrl = "http://" + url;
                }

                BrowserLauncher.openUrl(MainActivity.this, fullUrl);

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    public void handleDeepLink(String deepLink) {
        if (deepLink == null) {
            this.loadLibraryPage();
            return;
        }

        GtxApplication app = GtxApplication.instance;
        deepLink = deepLink.toLowerCase().substring(app.getSchemePrefix().length());

        if (deepLink.startsWith("library")) {
            this.loadLibraryPage();
        } else if (deepLink.startsWith("external/")) {
            deepLink = deepLink.substring("external/".length());
            if (deepLink != null) {
                String url = deepLink;
                if (!deepLink.startsWith("http")) {
                    url = "http://" + deepLink;
                }

                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("URLKEY", url);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Builds hubUrl + collectionUrl + "/library/" plus the app, platform, phoneId, subscriberId,
     * darkmode and notchHt query values. getAppDeviceId creates a device id if none exists yet,
     * and an unset subscriber id appends the text "null". notchHt is sent as, e.g., "24px" even
     * though the value is in dp. The version parameter is added only when one is available.
     */
    public final void loadLibraryPage() {
        String base_libUrl = this.getString(R.string.hubUrl)
                + this.getString(R.string.collectionUrl)
                + "/library/";

        StringBuilder libUrl = new StringBuilder(base_libUrl);
        libUrl.append("?app=");
        libUrl.append("true");
        libUrl.append("&platform=");
        libUrl.append("android");
        libUrl.append("&phoneId=");
        libUrl.append(GtxApplication.instance.getAppDeviceId());
        libUrl.append("&subscriberId=");
        libUrl.append(GtxApplication.instance.getSubscriberId());
        libUrl.append("&darkmode=");
        libUrl.append(isDarkMode(this));
        libUrl.append("&notchHt=");
        libUrl.append(this.notchHeight);
        libUrl.append("px");

        if (AppConfigApi.appVersionName() != null) {
            libUrl.append("&version=");
            libUrl.append(AppConfigApi.appVersionName());
        }

        final String url = libUrl.toString();
        Log.d(TAG, url);

        webView.loadUrl(url);
    }

    /**
     * Only UI_MODE_NIGHT_YES returns true; undefined or NO night modes give false.
     */
    public static boolean isDarkMode(Context context) {
        final int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != Configuration.UI_MODE_NIGHT_UNDEFINED && nightMode != Configuration.UI_MODE_NIGHT_NO) {
            return nightMode == Configuration.UI_MODE_NIGHT_YES;
        }
        return false;
    }

    /**
     * Divides by densityDpi / 160 and rounds, e.g. 63 px at 420 dpi gives 63 / 2.625 = 24 dp.
     */
    public int pixelsToDp(int pixels, Context context) {
        float logicalDensity = context.getResources().getDisplayMetrics().densityDpi;
        int dp = Math.round(pixels / (logicalDensity / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }
}
