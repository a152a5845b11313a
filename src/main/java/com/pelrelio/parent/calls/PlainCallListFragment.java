package com.pelrelio.parent.calls;

public class PlainCallListFragment extends CallHistoryFragment {
    public PlainCallListFragment() {
        // Sets mode to 0 at construction, before any view is built.
        mode = 0;
    }
}
