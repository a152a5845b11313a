/*
 * Apps tab limited to items whose primary mode is 3.
 */
package com.pelrelio.parent.apps;

public class AppsStudyFragment extends AppsTabFragment {
    public AppsStudyFragment() {
        modeFilter = 3;
    }
}
