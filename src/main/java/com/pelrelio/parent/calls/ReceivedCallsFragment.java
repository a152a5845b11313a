package com.pelrelio.parent.calls;

public class ReceivedCallsFragment extends CallListFragment {
    /**
     * Sets mode to 1 after the base constructor has returned.
     */
    public ReceivedCallsFragment() {
        super();
        mode = 1;
    }
}
