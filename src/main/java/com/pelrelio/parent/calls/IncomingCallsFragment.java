/*
 * CallHistoryFragment with tabType 1, listing calls of types 1 and 3–6.
 */
package com.pelrelio.parent.calls;

public class IncomingCallsFragment extends CallHistoryFragment {
    public IncomingCallsFragment() {
        super();
        tabType = 1;
    }
}
