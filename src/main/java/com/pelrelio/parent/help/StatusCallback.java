package com.pelrelio.parent.help;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface StatusCallback {

    /**
     * Only onError carries data: a message describing the failure.
     */
    void onStarted();
    void onCancel();
    void onSuccess();
    void onError(String message);
}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
