/*
 * CallHistoryFragment with tabType 2, listing only calls of type 2.
 */
package com.pelrelio.parent.calls;

public class OutgoingCallsFragment extends CallHistoryFragment {
    public OutgoingCallsFragment() {
        super();
        tabType = 2;
    }
}
