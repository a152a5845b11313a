/*
 * Outcome callback for a PIN check, with one method for each result: rejected, accepted,
 * cancelled, or a new PIN supplied, so an implementer handles each case separately.
 */
package com.pelrelio.parent.help;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface StatusCallback {

    /**
     * Only onNewPin carries data: the PIN that was entered.
     */
    void onRejected();
    void onPinAccepted();
    void onCancelled();
    void onNewPin(String pin);
}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
