/*
 * Apps tab limited to items whose primary mode is 8.
 */
package com.pelrelio.parent.apps;

public class AppsSocialFragment extends AppsTabFragment {
    public AppsSocialFragment() {
        modeFilter = 8;
    }
}
