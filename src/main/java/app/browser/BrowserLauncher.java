/*
 * Opens web pages either in an installed Custom Tabs browser or in the app's own BrowserActivity,
 * and starts the login flow in BrowserActivity so the result comes back to the caller. openUrl
 * picks the route with a PackageManager lookup, then builds the Custom Tabs VIEW intent directly
 * from its extra keys, taking the toolbar color from the shared GtxApplication instance. Both
 * methods always return TRUE, so a caller cannot tell from the result whether a page opened.
 */
package app.browser;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.lorsavia.android.FaithToday.GtxApplication;
import com.lorsavia.android.FaithToday.R;
import com.lorsavia.android.FaithToday.activities.BrowserActivity;
import com.lorsavia.android.FaithToday.activities.MainActivity;

public class BrowserLauncher {
    /**
     * openUrl probes only index 0, so later entries are never tried.
     */
    public static String[] customTabPackages = {"com.android.chrome", "com.google.android.apps.chrome"};

    public static Boolean openUrl(Context context, String url) {

        PackageManager pm = context.getPackageManager();
        // A null value here means no Custom Tabs browser was found, which sends the URL to the
        // in-app browser.
        String customTabPackage = null;
        // See if Chrome is installed
        if (customTabPackages.length > 0) {
            customTabPackage = customTabPackages[0];
            try {
                // This call is only an existence check: its return value is ignored, and
                // NameNotFoundException means the package is not installed.
                pm.getPackageInfo(customTabPackage, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                customTabPackage = null;
            }
        }
        if (customTabPackage == null) {
            Intent intent = new Intent(context, BrowserActivity.class);
            // The page address travels to BrowserActivity in the "URLKEY" extra.
            intent.putExtra("URLKEY", url);
            context.startActivity(intent);

        } else {
            GtxApplication instance = GtxApplication.instance;
            // Custom tab intent without a session
            Intent customTabIntent = new Intent("android.intent.action.VIEW");
            Bundle sessionBundle = new Bundle();
            // A SESSION extra holding a null binder marks the VIEW intent as a Custom Tabs request
            // with no session attached.
            sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
            customTabIntent.putExtras(sessionBundle);
            // A status bar color of 0 counts as unset, so the browser keeps its own default
            // toolbar color.
            if (instance.getStatusBarColor() != 0) {
                customTabIntent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", instance.getStatusBarColor());
            }
            customTabIntent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);
            // The value 1 is the Custom Tabs setting that shows the page title.
            customTabIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            customTabIntent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_back_24px));

            // This bundle is passed as the start options for the entry animation; the exit
            // animation below is built separately with the same two fades.
            Bundle animationBundle = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            customTabIntent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());

            customTabIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            // Pinning the package stops the intent from resolving to another browser or a chooser.
            customTabIntent.setPackage(customTabPackage);
            customTabIntent.setData(Uri.parse(url));

            ContextCompat.startActivity(context, customTabIntent, animationBundle);

        }
        return Boolean.TRUE;
    }

    public static Boolean openLoginPage(Context context) {

        // The context must be a MainActivity; any other Context makes this cast throw
        // ClassCastException.
        FragmentActivity activity = (MainActivity) context;
        Intent intent = new Intent(context, BrowserActivity.class);

        intent.putExtra("TYPEKEY", "login");
        // The result returns to MainActivity's onActivityResult under request code 1.
        activity.startActivityForResult(intent, 1);

        return Boolean.TRUE;
    }

}
