package com.google.firebase.functions;

/**
 * Stand-in for Firebase Cloud Functions' HttpsCallableResult: the map a function answered.
 */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
