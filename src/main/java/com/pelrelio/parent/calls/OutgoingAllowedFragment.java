/*
 * A CallListFragment whose constructor sets the inherited mode to 2.
 */
package com.pelrelio.parent.calls;

public class OutgoingAllowedFragment extends CallListFragment {
    public OutgoingAllowedFragment() {
        super();
        mode = 2;
    }
}
