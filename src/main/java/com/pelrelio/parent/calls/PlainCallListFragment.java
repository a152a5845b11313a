package com.pelrelio.parent.calls;

public class PlainCallListFragment extends CallHistoryFragment {
    public PlainCallListFragment() {
        // Sets tabType to 0 (all calls) at construction, before any view is built.
        tabType = 0;
    }
}
