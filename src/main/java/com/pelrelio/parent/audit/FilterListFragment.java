package com.pelrelio.parent.audit;

public class FilterListFragment extends HistoryListFragment {
    /**
     * Only the entries the filter blocked, without a duration.
     */
    public FilterListFragment() {
        mode = 1;
    }
}
