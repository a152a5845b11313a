/*
 * Apps tab limited to items whose primary mode is 1.
 */
package com.pelrelio.parent.apps;

public class AppsFeaturedFragment extends AppsTabFragment {
    public AppsFeaturedFragment() {
        modeFilter = 1;
    }
}
