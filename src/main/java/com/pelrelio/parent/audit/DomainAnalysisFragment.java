package com.pelrelio.parent.audit;

import android.net.Uri;

import com.pelrelio.parent.adapters.FilterHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Top sites: one row per visited site with the time spent on it in all and its last visit, the
 * longest first. Blocked entries are not visits and are left out.
 */
public class DomainAnalysisFragment extends HistoryListFragment {

    @Override
    protected void showHistory(ArrayList<DataFilterHistory> history) {
        LinkedHashMap<String, DataFilterHistory> sites = new LinkedHashMap<>();
        for (DataFilterHistory entry : history) {
            String site = siteOf(entry.getUrl());
            if (entry.getTipoFiltro() != 0 || site.isEmpty())
                continue;
            DataFilterHistory row = sites.get(site);
            if (row == null) {
                row = new DataFilterHistory(0, site, "", entry.getFechaInicio(), entry.getFechaFin(), "", 0, 0, 2);
                sites.put(site, row);
            } else if (entry.compareTo(row) > 0) {
                row.setFechaInicio(entry.getFechaInicio());
                row.setFechaFin(entry.getFechaFin());
            }
            row.setDuracion(row.getDuracion() + entry.getDuracion());
        }
        ArrayList<DataFilterHistory> rows = new ArrayList<>(sites.values());
        Collections.sort(rows, new Comparator<DataFilterHistory>() {
            @Override
            public int compare(DataFilterHistory a, DataFilterHistory b) {
                return Long.compare(b.getDuracion(), a.getDuracion());
            }
        });
        listView.setAdapter(new FilterHistoryAdapter(getContext(), rows, 0));
    }

    /**
     * The host of a page's address, without "www."; "" for an entry without a scheme, which is an
     * app's (see TopAppsFragment).
     */
    static String siteOf(String url) {
        String host = url != null && url.contains("://") ? Uri.parse(url).getHost() : null;
        if (host == null)
            return "";
        host = host.toLowerCase();
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
