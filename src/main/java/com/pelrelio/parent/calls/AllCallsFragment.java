package com.pelrelio.parent.calls;

public class AllCallsFragment extends CallListFragment {
    /**
     * Sets mode to 0 after the base constructor has returned.
     */
    public AllCallsFragment() {
        super();
        mode = 0;
    }
}
