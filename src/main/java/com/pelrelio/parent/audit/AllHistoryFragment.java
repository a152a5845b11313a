package com.pelrelio.parent.audit;

public class AllHistoryFragment extends HistoryListFragment {
    /**
     * Every entry, each with its duration.
     */
    public AllHistoryFragment() {
        mode = 0;
    }
}
