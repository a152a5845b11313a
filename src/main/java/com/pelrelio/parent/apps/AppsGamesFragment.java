/*
 * Apps tab limited to items whose primary mode is 4.
 */
package com.pelrelio.parent.apps;

public class AppsGamesFragment extends AppsTabFragment {
    public AppsGamesFragment() {
        modeFilter = 4;
    }
}
