/*
 * Methods that page JavaScript can call through @JavascriptInterface. openLink parses a JSON
 * message and either opens a page or stores a login rule and starts the login screen;
 * setAppSubscriberId stores an id on GtxApplication; showToast shows text. WebView runs these
 * calls on a background thread, not the UI thread.
 */
package app.webbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.browser.BrowserLauncher;
import app.browser.LoginRequest;

import com.lorsavia.android.FaithToday.GtxApplication;

import org.json.JSONObject;

public class WebAppInterface {
    public Context context;
    /** Instantiate the interface and set the context. */
    public WebAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void openLink(String message) {
        GtxApplication instance = GtxApplication.instance;
        try {
            // {"type":"open","url":"U"} opens U, while
            // {"type":"login","url":"U","successUrl":"S","expirationDays":7} stores a LoginRequest
            // and opens the login page; JSONObject throws on any missing key, and the catch below
            // handles it.
            JSONObject json = new JSONObject(message);
            String type = json.getString("type");
            String url = json.getString("url");
            Log.i("TAG",type + " - "+ url+" - ");
            if (url != null) {
                // type is compared without regard to case, and any other type does nothing.
                if (type.equalsIgnoreCase("open")){
                    BrowserLauncher.openUrl(context, url);
                }
                if (type.equalsIgnoreCase("login")) {
                    String successUrl = json.getString("successUrl");
                    int expiration= json.getInt("expirationDays");
                    LoginRequest rule = new LoginRequest();
                    rule.loginUrl = url;
                    rule.successUrl = successUrl;
                    rule.expirationDays = expiration;
                    // The rule is stored before the login page starts, so it is already in place
                    // when that screen runs.
                    instance.setLoginRule(rule);
                    // Through openLoginPage, this needs context to be a MainActivity.
                    BrowserLauncher.openLoginPage(context);
                }
            }

        } catch (Exception jx) {
            // Every failure, including malformed JSON, missing keys and launch errors, is only
            // logged.
            Log.i("TAG","error : "  + jx);
        }
    }

    @JavascriptInterface
    public void setAppSubscriberId(String subscriberId) {
        Log.d("WebAppInterface", "ssp recd subid:" + subscriberId);
        GtxApplication instance = GtxApplication.instance;
        instance.setSubscriberId(subscriberId);


    }
    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
