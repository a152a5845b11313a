/*
 * Ranks the child's app usage from the history of the selected device. Entries with filter type 0
 * whose url is non-empty and has no "://" are read as package names, and their durations are
 * summed into one row per package. Each row takes the app's name from AppListStore (or the package
 * when it is unknown), the start and end of the package's latest entry, and the total duration.
 * Rows are then sorted largest first. The packages map ties each row back to its package so
 * getView can fetch the icon from IconCache, and iconListener, registered while resumed, redraws
 * the list as icons arrive.
 */
package com.pelrelio.parent.audit;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.FilterHistoryAdapter;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.apps.AppListStore;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Top apps: the time the child spent in each app, as its device records it in the history, an
 * entry whose url is the app's package instead of a page's address. One row per app with its icon,
 * its name in the child's app list, its time in all and its last use, the longest first.
 */
public class TopAppsFragment extends HistoryListFragment {
    /**
     * Maps each row built by showHistory to its package. The row's url holds the display name, so
     * the package cannot be read back from the row itself.
     */
    private final HashMap<DataFilterHistory, String> packages = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();
        // Registered after super.onResume, which may already have reloaded the list, and removed
        // again in onPause.
        IconCache.addListener(iconListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        IconCache.removeListener(iconListener);
    }

    @Override
    protected void showHistory(ArrayList<DataFilterHistory> history) {
        AppListStore apps = new AppListStore(getContext(), DeviceManager.SELECTED);
        LinkedHashMap<String, DataFilterHistory> used = new LinkedHashMap<>();
        // Cleared on every reload so that rows from an earlier load do not keep their packages.
        packages.clear();
        for (DataFilterHistory entry : history) {
            String pkg = entry.getUrl();
            // Blocked entries and web addresses are skipped; the same "://" test that makes siteOf
            // return a host marks an entry as an app here.
            if (entry.getTipoFiltro() != 0 || pkg == null || pkg.isEmpty() || pkg.contains("://"))
                continue;
            DataFilterHistory row = used.get(pkg);
            if (row == null) {
                AppItem app = apps.findByPackage(pkg);
                // The first entry of a package creates its row. Every entry of that package, this
                // one included, then adds its duration below; for example, entries of 30 and 45
                // add 75 to the row.
                row = new DataFilterHistory(0, app != null ? app.getName() : pkg, "", entry.getFechaInicio(), entry.getFechaFin(), "", 0, 0, 2);
                used.put(pkg, row);
                packages.put(row, pkg);
            } else if (entry.compareTo(row) > 0) {
                row.setFechaInicio(entry.getFechaInicio());
                row.setFechaFin(entry.getFechaFin());
            }
            row.setDuracion(row.getDuracion() + entry.getDuracion());
        }
        ArrayList<DataFilterHistory> rows = new ArrayList<>(used.values());
        Collections.sort(rows, new Comparator<DataFilterHistory>() {
            @Override
            public int compare(DataFilterHistory a, DataFilterHistory b) {
                // Long.compare gives the descending order without subtracting two longs, which
                // could overflow.
                return Long.compare(b.getDuracion(), a.getDuracion());
            }
        });
        listView.setAdapter(new FilterHistoryAdapter(getContext(), rows, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // null while IconCache makes the icon; iconListener redraws the list then
                Drawable icon = IconCache.loadIcon(getContext(), packages.get(getItem(position)));
                if (icon != null) {
                    // The icon is set to a 32dp square because setCompoundDrawables draws with the
                    // bounds it is given.
                    int size = ToolbarHelper.dpToPx(32, getContext());
                    icon.setBounds(0, 0, size, size);
                }
                ((TextView) row.findViewById(R.id.txtUrl)).setCompoundDrawables(icon, null, null, null);
                return row;
            }
        });
    }

    IconCache.IconListener iconListener = new IconCache.IconListener() {
        @Override
        public void onIconUpdated(String name) {
            // Any icon update redraws the whole list, whatever its name; rows still without an
            // icon ask IconCache again in getView.
            if (listView != null && listView.getAdapter() != null)
                ((FilterHistoryAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    };
}
