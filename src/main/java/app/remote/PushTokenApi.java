/*
 * Registers a push token with the server through one GET to the "pushtoken" endpoint. The query
 * carries the device id, the token, an optional subscriber id and build details, and the server's
 * reply is returned. The call blocks on the network and passes on any JsonHttpClient failure.
 */
package app.remote;

import android.util.Pair;

import com.lorsavia.android.FaithToday.GtxApplication;

import java.util.ArrayList;
import java.util.List;

public class PushTokenApi {

    public ApiResponse registerPushToken(String pushToken) throws Exception {
        String url = AppConfigApi.baseUrl() + "pushtoken";
        JsonHttpClient<ApiResponse> client = new JsonHttpClient<ApiResponse>();
        GtxApplication instance = GtxApplication.instance;

        List<Pair<String,String>> inputParams = new ArrayList<Pair<String, String>>();
        inputParams.add(Pair.create("app", "true"));
        inputParams.add(Pair.create("platform", "android"));
        inputParams.add(Pair.create("phoneId", instance.getAppDeviceId()));
        inputParams.add(Pair.create("pushTokenId", pushToken));
        // The subscriber parameter is left out until GtxApplication holds a non-null subscriber
        // id.
        if (instance.getSubscriberId() != null) {
            inputParams.add(Pair.create("subscriberId", instance.getSubscriberId()));
        }
        inputParams.add(Pair.create("store", "google"));
        inputParams.add(Pair.create("version", AppConfigApi.appVersionName()));
        return client.getJson(url, inputParams, ApiResponse.class);

    }
}
