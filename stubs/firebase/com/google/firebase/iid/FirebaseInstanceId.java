// Stand-in for Firebase (not Google's code): the push token is minted once on the device
// and kept in SharedPreferences, so the same token comes back each time.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "FirebaseInstanceIdStandIn";
    private static final String TOKEN_KEY = "token";

    private final SharedPreferences prefs;

    private FirebaseInstanceId(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(TOKEN_KEY, token).commit();
            }
            return new Task<>(new InstanceIdResult(token), null);
        }
    }
}
