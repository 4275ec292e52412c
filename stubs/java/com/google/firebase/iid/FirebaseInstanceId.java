package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, the phone's push service, which is not built here:
 * getToken hands back this device's registration id.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
