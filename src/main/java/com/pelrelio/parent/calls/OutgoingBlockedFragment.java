/*
 * A CallListFragment whose constructor sets the inherited mode to 3.
 */
package com.pelrelio.parent.calls;

public class OutgoingBlockedFragment extends CallListFragment {
    public OutgoingBlockedFragment() {
        super();
        mode = 3;
    }
}
