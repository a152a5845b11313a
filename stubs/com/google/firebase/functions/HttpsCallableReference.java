package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Functions' HttpsCallableReference: runs the named function of
 * CloudBackend with the signed-in account.
 */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(CloudBackend.call(name, (Map<String, Object>) data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
