package com.pelrelio.parent.calls;

public class SentCallsFragment extends CallListFragment {
    /**
     * Sets mode to 2 after the base constructor has returned.
     */
    public SentCallsFragment() {
        super();
        mode = 2;
    }
}
