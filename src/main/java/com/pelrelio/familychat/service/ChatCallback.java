package com.pelrelio.familychat.service;

/** the outcome of a chat action */
public interface ChatCallback {
    /** the action failed; the result is not used */
    boolean onFailure();

    void onSuccess();
}
