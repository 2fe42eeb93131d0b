// Stand-in for Firebase (not Google's code): the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
