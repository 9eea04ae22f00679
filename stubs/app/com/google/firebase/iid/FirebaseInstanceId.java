package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId, not the real library: the served firebase-iid is
 * built on AndroidX, whose resources clash with the support library's, and its token comes from
 * Google Play services and Google's servers, which are not here. Only the members the app calls.
 * It hands out one token per process, made when first asked for.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }
}
