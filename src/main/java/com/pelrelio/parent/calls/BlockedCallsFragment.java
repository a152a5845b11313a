package com.pelrelio.parent.calls;

public class BlockedCallsFragment extends CallListFragment {
    /**
     * Sets mode to 3 after the base constructor has returned.
     */
    public BlockedCallsFragment() {
        super();
        mode = 3;
    }
}
