/*
 * Holds a week grid of 7 days by 24 hours, each cell with its own entry list, adapter and
 * ListView, filled from the child's saved planner list. load() clears every cell and parses each
 * "key@@@@value" string into a link, a multi-link set or an app set via applyEntry; rebuildCells
 * then turns that raw data into PlannerData items and sets each cell's background. Item lists are
 * cleared and refilled in place, never replaced, so adapters and callers that hold a getItems()
 * result stay valid across reloads. A malformed entry is skipped on its own without stopping the
 * rest.
 */
package com.pelrelio.parent.planner;

import android.content.Context;
import android.widget.ListView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.apps.AppListStore;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;

public class WeekPlanner {

    private Context context;
    private String childId = "";


    /**
     * Keeps the raw parsed data (linkId, multiIds, apps and their has-flags) next to the derived
     * items; the ListView is tagged with the cell so views can find their cell.
     */
    public class Cell {
        public PlannerAdapter adapter;
        public ListView listView;
        /**
         * Bound to the adapter, so it must be edited in place; a new list would leave the adapter
         * showing the old one.
         */
        public ArrayList<PlannerData> items = null;
        private boolean selected = false;
        public String label = "";
        public boolean hasLink = false;
        public boolean hasApps = false;
        public boolean hasMulti = false;

        public ArrayList<String> apps = null;
        public ArrayList<Integer> multiIds = null;

        /**
         * -1 means no link; loadLink sets the parsed value.
         */
        public int linkId = -1;

        Cell(Context context) {
            apps = new ArrayList<String>();
            multiIds = new ArrayList<Integer>();
            items = new ArrayList<PlannerData>();
            adapter = new PlannerAdapter(context, items, 0);
            listView = new ListView(context);
            listView.setTag(this);
            selected = false;
            label = "";
        }


        /**
         * Four drawables, chosen by content and selection; a selected cell with no content gets
         * check_selected, a selected cell with content gets default_selected.
         */
        private void updateBackground(boolean useApps) {
            try {
                if (listView != null) {
                    if (useApps) {
                        if (selected) {
                            listView.setBackgroundResource(R.drawable.planner_cell_shape_default_selected);
                        } else {
                            listView.setBackgroundResource(R.drawable.planner_cell_shape_default);
                        }
                    } else {
                        if (selected) {
                            listView.setBackgroundResource(R.drawable.planner_cell_shape_check_selected);
                        } else {
                            listView.setBackgroundResource(R.drawable.planner_cell_shape_check);
                        }

                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Acts only on a real change, redrawing the background from hasContent() so selection
         * keeps the content style.
         */
        public void setSelected(boolean selected) {
            try {
                if (this.selected != selected) {
                    this.selected = selected;
                    if (listView != null) {
                        updateBackground(hasContent());
                    }
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }

        public boolean hasContent() {
            return (hasApps || hasMulti || hasLink);
        }

        public boolean isSelected() {
            return selected;
        }
    }

    private Cell[][] cells;

    /**
     * All 168 cells exist before load runs, because parsing writes straight into cells by index.
     */
    public WeekPlanner(Context context, String childId) {
        this.context = context;
        this.childId = childId;
        AppSettings settings = AppSettings.getInstance(context);

        cells = new Cell[7][24];
        for (int d = 0; d < 7; d++) {
            for (int h = 0; h < 24; h++) {
                cells[d][h] = new Cell(context);
            }
        }

        ArrayList<String> list = settings.loadPlannerList(childId);
        load(list);
    }


    public PlannerAdapter getAdapter(int day, int hour) {
        return cells[day][hour].adapter;
    }

    /**
     * Resets raw data and items but keeps each cell's adapter, ListView and selection; backgrounds
     * are refreshed later by rebuildCells, not here.
     */
    public void clear() {
        for (int d = 0; d < 7; d++) {
            for (int h = 0; h < 24; h++) {
                Cell cell = cells[d][h];
                cell.hasLink = false;
                cell.hasApps = false;
                cell.hasMulti = false;
                cell.multiIds.clear();
                cell.apps.clear();
                cell.linkId = -1;
                cell.items.clear();
            }
        }
    }

    public void load(ArrayList<String> list) {
        clear();

        for (String s : list) {
            try {
                String fields[] = s.split("@@@@");
                applyEntry(fields[0], fields[1]);
            } catch (Exception e) {
                // Invalid entry
            }
        }
        rebuildCells();
    }

    public ListView getListView(int day, int hour) {
        return cells[day][hour].listView;
    }

    public boolean isSelected(int day, int hour) {
        return cells[day][hour].selected;
    }

    public ArrayList<PlannerData> getItems(int day, int hour) {
        return cells[day][hour].items;
    }

    /**
     * Out-of-range day or hour lands in the catch and reads as no link.
     */
    public boolean hasLink(int day, int hour) {
        try {
            // Activity ids start at 0, so only the default -1 reads as no link.
            return (cells[day][hour].hasLink && cells[day][hour].linkId >= 0);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Needs both the flag and at least one id; an out-of-range index returns false.
     */
    public boolean hasMultiLinks(int day, int hour) {
        try {
            return (cells[day][hour].hasMulti && cells[day][hour].multiIds.size() > 0);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The key must be prefix_day_hour with exactly three parts, and any other shape or an unknown
     * prefix is ignored; a day or hour outside the grid throws and is caught here. A repeated key
     * replaces the earlier data, since each loader overwrites or clears first.
     */
    private void applyEntry(String key, String value) {
        try {
            String parts[] = key.split("_");
            if (parts.length == 3) {
                int d = Integer.parseInt(parts[1]);
                int h = Integer.parseInt(parts[2]);

                if (parts[0].equals("ap")) {
                    loadApps(d, h, value);
                } else if (parts[0].equals("li")) {
                    loadLink(d, h, value);
                } else if (parts[0].equals("mu")) {
                    loadMultiLinks(d, h, value);
                }
            }
        } catch (Exception e) {

        }
    }

    private void loadLink(int day, int hora, String linkData) {
        // Parsed before any field is set, so a non-numeric value leaves the cell untouched.
        int linkId = Integer.parseInt(linkData);
        cells[day][hora].hasLink = true;
        cells[day][hora].linkId = linkId;
    }

    /**
     * Example: "3_7_12" stores ids 3, 7 and 12. If one part is not a number, ids read before it
     * stay in multiIds but this entry does not set hasMulti.
     */
    private void loadMultiLinks(int day, int hora, String data) {

        String items[] = data.split("_");

        cells[day][hora].multiIds.clear();

        for (String s : items) {
            int linkId = Integer.parseInt(s);
            cells[day][hora].multiIds.add(linkId);
        }
        cells[day][hora].hasMulti = true;

    }

    /**
     * Each underscore-separated part is stored as a package name, replacing the cell's earlier
     * apps.
     */
    private void loadApps(int day, int hora, String aplicacion) {
        String apps[] = aplicacion.split("_");
        cells[day][hora].apps.clear();
        for (String s : apps) {
            cells[day][hora].apps.add(s);
        }
        cells[day][hora].hasApps = true;
    }

    /**
     * Per cell the items go link first, then one item per multi id, then one per app; the first
     * two PlannerData arguments carry the link id or the multi id with -1 in the other slot, and
     * the hour is passed as both of the next two strings.
     */
    private void rebuildCells() {
        // Built once per rebuild and shared by every cell's app lookups.
        AppListStore store = new AppListStore(context, childId);
        for (int d = 0; d < 7; d++) {
            for (int h = 0; h < 24; h++) {
                Cell cell = cells[d][h];
                cell.items.clear();
                boolean hasContent = false;
                if (cell.hasLink) {
                    hasContent = true;
                    cell.items.add(new PlannerData(cell.linkId, -1, "", "", String.valueOf(h), String.valueOf(h), 0, 0));
                }
                if (cell.hasMulti) {
                    hasContent = true;
                    for (int id : cell.multiIds) {
                        cell.items.add(new PlannerData(-1, id, "", "", String.valueOf(h), String.valueOf(h), 0, 0));
                    }
                }
                if (cell.hasApps) {
                    hasContent = true;
                    for (String pkg : cell.apps) {
                        AppItem app = store.findByPackage(pkg);
                        // An app missing from the store still gets an item, using its package as
                        // the name and as the icon key.
                        String name = (app != null) ? app.getName() : pkg;
                        String packageName = (app != null) ? app.getPackageName() : pkg;
                        android.graphics.drawable.Drawable icon = IconCache.loadIcon(context, packageName);
                        if (icon == null) {
                            // The launcher icon fills in when no cached icon exists, so every app
                            // item has one.
                            icon = context.getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);
                        }
                        cell.items.add(new PlannerData(-1, -1,
                                pkg,
                                name,
                                String.valueOf(h), String.valueOf(h), 0, 0, icon));
                    }
                }

                // The content style applies when any of the three kinds is present.
                cell.updateBackground(hasContent);
                // The list was refilled in place, so a bound ListView is told it changed and
                // shows the new items.
                cell.adapter.notifyDataSetChanged();
            }
        }
    }
}
