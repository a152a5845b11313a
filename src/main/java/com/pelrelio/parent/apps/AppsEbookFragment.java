/*
 * Apps tab limited to items whose primary mode is 5.
 */
package com.pelrelio.parent.apps;

public class AppsEbookFragment extends AppsTabFragment {
    public AppsEbookFragment() {
        modeFilter = 5;
    }
}
