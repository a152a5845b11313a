/*
 * A CallListFragment whose constructor sets the inherited mode to 1.
 */
package com.pelrelio.parent.calls;

public class IncomingBlockedFragment extends CallListFragment {
    public IncomingBlockedFragment() {
        super();
        mode = 1;
    }
}
