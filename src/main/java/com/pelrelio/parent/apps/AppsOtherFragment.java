/*
 * Apps tab for primary mode 0, which includes items without modes.
 */
package com.pelrelio.parent.apps;

public class AppsOtherFragment extends AppsTabFragment {
    public AppsOtherFragment() {
        modeFilter = 0;
    }
}
