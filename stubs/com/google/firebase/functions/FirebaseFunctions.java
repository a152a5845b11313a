package com.google.firebase.functions;

/**
 * Stand-in for Firebase Cloud Functions (not served by the registry): calls go to the in-process
 * CloudBackend, whatever the region.
 */
public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance(String region) {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
