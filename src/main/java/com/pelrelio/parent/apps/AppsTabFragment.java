/*
 * Shows one device's stored apps in a grid, filtered by primary mode, and lets the user toggle
 * items between selection states 6 and 5 by tapping. The add action then opens AppModeDialog for
 * the items in state 5. On resume the fragment registers with the hosting ActivityApps and with
 * IconCache, then reloads from AppListStore on the UI thread. reloadItems merges the fresh list
 * into the existing one, so unchanged items keep their objects and only new, changed or vanished
 * items affect how the adapter is notified. hasSelection is recomputed after each change and,
 * through invalidateOptionsMenu, controls whether the add menu item is visible.
 */
package com.pelrelio.parent.apps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;
import java.util.Collections;

public class AppsTabFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private GridView gridView;
    /**
     * Latest snapshot read from storage; the grid never shows these objects directly, only clones
     * or copies of them.
     */
    private ArrayList<AppItem> savedItems = null;
    /**
     * Backing list given to AppsAdapter; it is always changed in place so the adapter keeps seeing
     * the same list object.
     */
    private ArrayList<AppItem> items = new ArrayList<>();

    private AppsAdapter adapter = null;
    /**
     * Passed to setSelection when the grid adapter is first attached.
     */
    private int scrollPosition = 0;
    /**
     * Set by each subclass constructor; -1 shows all items, and any other value keeps only items
     * with that primary mode and is also left out of the mode picker.
     */
    protected int modeFilter = -1;
    /**
     * Serialises the merge in reloadItems.
     */
    private Object lock = new Object();
    /**
     * True between onResume and onPause; storage is read and menu items are configured only while
     * it is set.
     */
    private boolean resumed = false;
    /**
     * True when any item is in selection state 5.
     */
    private boolean hasSelection = false;
    /**
     * Added in onCreate and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = null;

    /**
     * hasRestriction is ignored, so matching is by primary mode only.
     */
    private boolean matchesMode(int mode, boolean hasRestriction) {
        return modeFilter == -1 || mode == modeFilter;
    }

    /**
     * Underscores become dots on both sides, so "a_b" and a stored "a.b" match, ignoring case.
     */
    private int findIndexByPackage(String packageName) {
        packageName = packageName.replace("_", ".");
        for (int i = 0; i < items.size(); i++) {
            String itemPackage = items.get(i).getPackageName().replace("_", ".");
            if (itemPackage.equalsIgnoreCase(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * invalidateOptionsMenu makes Android rebuild the menu through onCreateOptionsMenu, which
     * reads this flag via canAddApps; with no activity the call throws, the exception is ignored
     * and only the flag is updated.
     */
    private void updateSelectionState() {
        try {
            hasSelection = false;
            for (AppItem item : items) {
                if (item.getSelectionState() == 5) {
                    hasSelection = true;
                    break;
                }
            }
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    /**
     * This first reloadItems runs before onResume, so resumed is still false and it only attaches
     * the adapter; data is loaded by the reload that onResume posts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.todas_apps_tab, container, false);
        gridView = rootView.findViewById(R.id.lista);

        setActionIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));

        reloadItems();
        return rootView;
    }

    public void setActionIcon(Drawable drawable) {
    }

    /**
     * The add item shows only while some item is in state 5; if a menu item is missing, the
     * exception is ignored and the remaining menu stays as inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_apps, menu);
        try {
            if (resumed) {
                menu.findItem(R.id.mnuHorario).setVisible(false);
                menu.findItem(R.id.mnuDelete).setVisible(false);
                MenuItem addItem = menu.findItem(R.id.mnuAgregar);
                addItem.setVisible(canAddApps());
                addItem.setEnabled(true);
                addItem.setIcon(R.drawable.ic_swap_horiz_black_24dp);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Undoes both registrations made in onResume, so icon updates no longer reach this fragment
     * while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        ((ActivityApps) getActivity()).setAppsFragment(null);
        IconCache.removeListener(appListener);
    }

    /**
     * The add action gathers the items in state 5 and opens the mode picker, excluding this tab's
     * mode and with the activity as listener; the load and save items are consumed without further
     * work, and any exception still consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            int id = item.getItemId();
            if (id == R.id.mnuAgregar) {
                ArrayList<AppItem> list = new ArrayList<>();
                for (AppItem appItem : items) {
                    if (appItem.getSelectionState() == 5) {
                        list.add(appItem);
                    }
                }
                final ActivityApps activity = (ActivityApps) getActivity();
                AppModeDialog.showForApps(activity, DeviceManager.SELECTED, list, modeFilter, activity);
                return true;
            } else if ((id == R.id.mnuCargar) || (id == R.id.mnuGuardar)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Registration comes before the posted reload, so that reload sees resumed as true and reads
     * storage.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ActivityApps) getActivity()).setAppsFragment(this);
        resumed = true;
        IconCache.addListener(appListener);
        refreshAsync();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        getFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                } else if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Any state other than 6 becomes 6, so tapping a state-5 item clears it; dirty plus
     * notifyDataSetChanged redraw the cell, and updateSelectionState refreshes the add action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {

            AppItem item = items.get(position);

            boolean webcamActive = (AppSettings.getInstance(getContext()).getWebcam(DeviceManager.SELECTED) != 0);
            if (!AppListStore.isListed(item) || webcamActive) { //solo si no esta en las listas por defecto o se configuro la webcam para este dispositivo
                if (item.getSelectionState() == 6) {
                    item.setSelectionState(5);
                } else {
                    item.setSelectionState(6);
                }
                item.setDirty(true);
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }

        } catch (Exception e) {
        }

    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem item = items.get(position);
        Toast.makeText(getActivity(), item.getPackageName(), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * When items is empty it fills the list with clones of the matching stored items; otherwise it
     * merges the fresh list into the existing one. Every stored item is set to state 6 first, and
     * isDifferentFrom compares selection state, so during a merge any item the user had moved to 5
     * is reset to 6 and marked dirty.
     */
    public void reloadItems() {
        if (getActivity() == null) {
            updateSelectionState();
            return;
        }
        try {
            // The adapter is created once and holds a reference to items, which is why later steps
            // edit that list rather than replace it.
            if (adapter == null) {
                adapter = new AppsAdapter(getActivity(), items, this);
                gridView.setOnItemClickListener(this);
                gridView.setOnItemLongClickListener(this);
                gridView.setAdapter(adapter);
                gridView.setSelection(scrollPosition);
            }
            if (resumed) {
                synchronized (lock) {
                    AppListStore store = new AppListStore(getActivity(), DeviceManager.SELECTED);
                    savedItems = store.getVisibleItems();
                    Collections.sort(savedItems);
                    // Cloning keeps later taps on the grid from altering savedItems.
                    if (items.size() == 0) {
                        for (int i = 0; i < savedItems.size(); i++) {
                            savedItems.get(i).setSelectionState(6);
                            if (matchesMode(savedItems.get(i).getPrimaryMode(), savedItems.get(i).hasRestriction())) {
                                items.add(savedItems.get(i).clone());
                            }
                        }
                        adapter.notifyDataSetInvalidated();
                    } else {
                        boolean removed = false;
                        boolean changed = false;
                        // Clearing retained first means any item not re-marked below is no longer
                        // in storage or no longer matches this filter.
                        for (AppItem item : items) {
                            item.setRetained(false);
                            item.setDirty(false);
                        }
                        for (int i = 0; i < savedItems.size(); i++) {
                            savedItems.get(i).setSelectionState(6);
                            AppItem savedItem = savedItems.get(i);
                            int pos = findIndexByPackage(savedItem.getPackageName());
                            if (matchesMode(savedItems.get(i).getPrimaryMode(), savedItems.get(i).hasRestriction())) {
                                if (pos < 0) {
                                    AppItem item = savedItems.get(i).clone();
                                    item.setRetained(true);
                                    item.setDirty(true);
                                    items.add(item);
                                } else {
                                    AppItem item = items.get(pos);
                                    item.setRetained(true);
                                    // Items whose compared fields match keep their object, and
                                    // dirty stays false for them.
                                    if (item.isDifferentFrom(savedItem)) {
                                        item.copyFrom(savedItem);
                                        changed = true;
                                        item.setDirty(true);
                                    }

                                }
                            } else {
                                removed = pos >= 0;
                            }
                        }
                        // Stepping i back after a removal revisits the slot, e.g. removing index 2
                        // of 5 shifts the old index 3 into 2.
                        for (int i=0; i < items.size();i++) {
                            if (!items.get(i).isRetained()) {
                                items.remove(i);
                                removed = true;
                                changed = true;
                                i--;
                            }
                        }
                        // Additions alone get notifyDataSetChanged; any removal or copied change
                        // gets notifyDataSetInvalidated.
                        if (removed) adapter.notifyDataSetInvalidated();
                        else if (!changed) adapter.notifyDataSetChanged();
                        else adapter.notifyDataSetInvalidated();
                    }
                }
            }
        } catch (Exception e) {
        }

        updateSelectionState();
    }

    public boolean canAddApps() {
        return hasSelection;
    }

    /**
     * Compares the reported value with IconCache.iconPath of each package, marks only the first
     * matching item dirty and then redraws the grid; any exception is dropped.
     */
    IconCache.IconListener appListener = new IconCache.IconListener() {
        @Override
        public void onIconUpdated(String packageName) {
            try {
                boolean dataSetChanged = false;
                for (AppItem item : items) {
                    if (IconCache.iconPath(item.getPackageName()).equals(packageName)) {
                        item.setDirty(true);
                        dataSetChanged = true;
                        break;
                    }
                }
                if (adapter != null && dataSetChanged) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posts reloadItems to the UI thread; with no activity, getActivity returns null and the
     * resulting exception is caught, so nothing runs.
     */
    public void refreshAsync() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadItems();
                }
            });
        } catch (Exception e) {
        }
    }
}
