/*
 * Apps tab limited to items whose primary mode is 6.
 */
package com.pelrelio.parent.apps;

public class AppsMediaFragment extends AppsTabFragment {
    public AppsMediaFragment() {
        modeFilter = 6;
    }
}
