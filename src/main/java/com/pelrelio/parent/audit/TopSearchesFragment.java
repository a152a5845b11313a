package com.pelrelio.parent.audit;

import android.net.Uri;

import com.pelrelio.parent.adapters.FilterHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Top searches: the terms of the search pages in the history (the q, query or search_query
 * parameter of their url), the most frequent first, each with how often it was searched.
 */
public class TopSearchesFragment extends HistoryListFragment {
    private static final String[] SEARCH_PARAMETERS = {"q", "query", "search_query"};

    @Override
    protected void showHistory(ArrayList<DataFilterHistory> history) {
        LinkedHashMap<String, DataFilterHistory> searches = new LinkedHashMap<>();
        final HashMap<DataFilterHistory, Integer> times = new HashMap<>();
        for (DataFilterHistory entry : history) {
            String term = termOf(entry.getUrl());
            if (term.isEmpty())
                continue;
            DataFilterHistory row = searches.get(term);
            if (row == null) {
                row = new DataFilterHistory(0, term, "", entry.getFechaInicio(), entry.getFechaFin(), "", 0, 0, 2);
                searches.put(term, row);
                times.put(row, 0);
            } else if (entry.compareTo(row) > 0) {
                row.setFechaInicio(entry.getFechaInicio());
                row.setFechaFin(entry.getFechaFin());
            }
            times.put(row, times.get(row) + 1);
        }
        ArrayList<DataFilterHistory> rows = new ArrayList<>(searches.values());
        Collections.sort(rows, new Comparator<DataFilterHistory>() {
            @Override
            public int compare(DataFilterHistory a, DataFilterHistory b) {
                return times.get(b) - times.get(a);
            }
        });
        for (DataFilterHistory row : rows)
            row.setUrl(row.getUrl() + " (" + times.get(row) + ")");
        listView.setAdapter(new FilterHistoryAdapter(getContext(), rows, 1));
    }

    /**
     * The searched term of a url, trimmed and in lower case; "" when the url is not a search.
     */
    static String termOf(String url) {
        try {
            Uri uri = Uri.parse(url);
            for (String parameter : SEARCH_PARAMETERS) {
                String term = uri.getQueryParameter(parameter);
                if (term != null && !term.trim().isEmpty())
                    return term.trim().toLowerCase();
            }
        } catch (Exception e) {
        }
        return "";
    }
}
