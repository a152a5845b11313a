/*
 * Apps tab with filter -1, showing every stored item regardless of mode.
 */
package com.pelrelio.parent.apps;

public class AppsAllFragment extends AppsTabFragment {
    public AppsAllFragment() {
        modeFilter = -1;
    }
}
