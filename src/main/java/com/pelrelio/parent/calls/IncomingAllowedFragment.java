/*
 * A CallListFragment whose constructor sets the inherited mode to 0.
 */
package com.pelrelio.parent.calls;

public class IncomingAllowedFragment extends CallListFragment {
    public IncomingAllowedFragment() {
        super();
        mode = 0;
    }
}
