/*
 * Builds the API base address from two string resources and fetches the app configuration with one
 * GET that carries device and build identifiers as query parameters. Both static helpers read the
 * GtxApplication singletons, so the application must be set up first. fetchAppConfig blocks on the
 * network and passes on every failure from JsonHttpClient.
 */
package app.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.lorsavia.android.FaithToday.GtxApplication;
import com.lorsavia.android.FaithToday.R;

import java.util.ArrayList;
import java.util.List;

public class AppConfigApi {

    public static String baseUrl() {
        // The two resources are joined with no separator: resources "H" and "C" give "HC/gtxapi/".
        return GtxApplication.appContext.getString(R.string.hubUrl) +
                GtxApplication.appContext.getString(R.string.collectionUrl) + "/gtxapi/";

    }

    public static String appVersionName() {
        try {
            GtxApplication instance = GtxApplication.instance;
            Context context = instance.getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            // version is not available
        }
        return null;
    }

    public AppConfig fetchAppConfig() throws Exception {

        String url = baseUrl() + "appConfig";
        JsonHttpClient<AppConfig> client = new JsonHttpClient<AppConfig>();
        GtxApplication instance = GtxApplication.instance;

        List<Pair<String,String>> inputParams = new ArrayList<Pair<String, String>>();
        inputParams.add(Pair.create("app", "true"));
        inputParams.add(Pair.create("platform", "android"));
        inputParams.add(Pair.create("phoneId", instance.getAppDeviceId()));
        // When the version is unknown, the version parameter is left out entirely.
        if (appVersionName() != null) {
            inputParams.add(Pair.create("version", appVersionName()));
        }
        inputParams.add(Pair.create("store", "google"));
        return client.getJson(url, inputParams, AppConfig.class);

    }
}
