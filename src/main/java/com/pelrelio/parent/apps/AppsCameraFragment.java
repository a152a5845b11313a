/*
 * Apps tab limited to items whose primary mode is 7.
 */
package com.pelrelio.parent.apps;

public class AppsCameraFragment extends AppsTabFragment {
    public AppsCameraFragment() {
        modeFilter = 7;
    }
}
