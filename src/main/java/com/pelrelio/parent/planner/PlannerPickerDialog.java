/*
 * Runs a dialog for choosing one activity, a mode and a set of apps for one planner slot, with one
 * tab per choice. The constructor reads the slot's PlannerData entries to preselect an activity,
 * build the single mode item and the eight option items, and seed the chosen packages. The click
 * listeners keep the selection in the backing lists: count 10 means selected and 9 means not, and
 * app selection state 5 means selected and 6 means not. Ok calls onAccepted and then dismisses,
 * and dismissing resets those counts. saveSelections turns the lists into three map entries, keyed
 * by the selected device's schedule path plus a day/hour key.
 */
package com.pelrelio.parent.planner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.apps.AppListStore;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.PolicySync;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Dialog for choosing the activity, the modes and the apps of a planner time slot.
 */
public class PlannerPickerDialog extends Dialog {
    /**
     * Supplies the context for string resources, adapters and the app loader.
     */
    private AppCompatActivity activity;
    private TabLayout tabs;

    /**
     * Shows modeList, which always holds exactly one item; its selectedIndex is 0 for full, 8 for
     * all day and 9 for unlimited.
     */
    private GridView mainGrid;
    private ArrayList<Elementos> modeList;
    /**
     * Shows optionList: eight option items, where each item's position equals its selectedIndex (0
     * to 7).
     */
    private GridView optionsGrid;
    /**
     * Shows activityList: eleven items whose positions double as the stored activity ids.
     */
    private GridView activitiesGrid;
    private GridPlannerApps appsGrid;
    private ElementosAdapter modesAdapter;
    private ElementosAdapter optionsAdapter;
    private ElementosAdapter activitiesAdapter;
    private ArrayList<Elementos> optionList;
    private ArrayList<Elementos> activityList;
    /**
     * Replaced in the constructor by the loader's visible items; reloadApps later refills this
     * same list object instead of swapping it.
     */
    private ArrayList<AppItem> appItems = new ArrayList<>();

    private PlannerCallback callback;
    private PlannerAppsAdapter appsAdapter;
    private AppListStore appsLoader = null;
    /**
     * Package names chosen for this slot, seeded from the PlannerData labels and toggled by app
     * clicks; updateAppState derives each app's 5/6 state from membership here.
     */
    ArrayList<String> selectedPackages = new ArrayList<>();

    public PlannerPickerDialog(AppCompatActivity activity, ArrayList<PlannerData> plannerData, WeekPlanner weekPlanner, PlannerCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;

        // Must run before setContentView, because Android rejects window feature requests once the
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        this.setContentView(R.layout.dialog_scheduler_elegir);
        tabs = findViewById(R.id.tabsPlannerDialog);
        // Gives every tab view 15 px of horizontal margin; the first child of the TabLayout is the
        // strip that holds the tab views.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(15, 0, 15, 0);
            tab.requestLayout();
        }


        mainGrid = findViewById(R.id.listaMain);
        modeList = new ArrayList<>();
        setTitleIcon(activity.getResources().getDrawable(R.drawable.ic_save_black_24dp));

        optionsGrid = findViewById(R.id.listaOpc);
        activitiesGrid = findViewById(R.id.listaAcc);
        appsGrid = findViewById(R.id.listaAppsPlanner);
        optionList = new ArrayList<>();
        activityList = new ArrayList<>();
        // Needs activitiesGrid assigned first, because it attaches its adapter and click listener
        // to that grid.
        buildActivities(plannerData);

        // Load the app list
        appsLoader = new AppListStore(activity, DeviceManager.SELECTED);
        appItems = appsLoader.getVisibleItems();
        // Must run before updateAppSelection, which reads modeList.get(0); with an empty list that
        // read would throw, be swallowed, and leave every app flag untouched.
        buildModes(plannerData);
        // Seeds selectedPackages before updateAppSelection, so the initial 5/6 states reflect the
        // saved packages.
        setupApps(appItems, plannerData);
        updateAppSelection();

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows activities, tab 1 shows the mode item together with the options, and
                // any other tab shows the apps.
                if (tab.getPosition() == 0) {
                    mainGrid.setVisibility(View.GONE);
                    optionsGrid.setVisibility(View.GONE);
                    activitiesGrid.setVisibility(View.VISIBLE);
                } else if (tab.getPosition() == 1) {
                    optionsGrid.setVisibility(View.VISIBLE);
                    mainGrid.setVisibility(View.VISIBLE);
                    activitiesGrid.setVisibility(View.GONE);
                } else {
                    mainGrid.setVisibility(View.GONE);
                    optionsGrid.setVisibility(View.GONE);
                    activitiesGrid.setVisibility(View.GONE);
                    appsGrid.setVisibility(View.VISIBLE);

                    // Refresh the app states before showing them
                    updateAppSelection();
                    appsAdapter.notifyDataSetInvalidated();
                    // Returns early so the shared line below, which hides the apps grid, only runs
                    // for tabs 0 and 1.
                    return;
                }

                appsGrid.setVisibility(View.GONE);
            }
        });

        // Fires for Ok, for Cancel and for a back-press cancel, since each of these ends in
        // dismiss.
        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Called before resetSelections, so the callback still sees the selections that
                // were made.
                callback.onDismissed();

                // Reset selections
                resetSelections();
            }
        });


        // Cancel
        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Ok
        Button okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before dismiss, so the selections are still intact while onAccepted runs;
                // the dismiss listener clears them only afterwards.
                callback.onAccepted();
                dismiss();
            }
        });

    }

    /**
     * Only on-screen positions have child views, and child i holds adapter position first + i. For
     * example, with first = 4 and 8 children, last = 11 and index 6 maps to child 2. An off-screen
     * index gets a freshly inflated, unattached view, so activating it changes nothing on screen;
     * the redraw after notifyDataSetChanged follows the list data instead.
     */
    private View getChildView(int index, GridView grid) {
        int first = grid.getFirstVisiblePosition();
        int last = first + grid.getChildCount() - 1;

        // Is element inside current view?
        if ((index >= first) && (index <= last)) {
            return grid.getChildAt(index - first);
        }

        // Not visible so use a temporary view
        return grid.getAdapter().getView(index, null, grid);
    }

    /**
     * Refreshes the apps grid on sync updates.
     */
    IconCache.IconListener iconListener = new IconCache.IconListener() {
        // Rebinds all visible cells whatever package changed; show adds this listener and dismiss
        // removes it.
        @Override
        public void onIconUpdated(String packageName) {
            try {
                if (appsAdapter != null) {
                    appsAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    };
    /**
     * Keeps at most one activity selected; the data counts, not the view flags, decide what the
     * adapter draws.
     */
    private AdapterView.OnItemClickListener activitiesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            if(view.isActivated())
            {
                view.setActivated(false);
                // Deselects the clicked activity, and updateActivityItems(-1) then rebuilds all
                // eleven items as unselected, with their "2" icons.
                activityList.get(index).setCount(9);
                updateActivityItems(-1);
            }
            else
            {
                // Deactivate all elements
                for(int i = 0; i < activityList.size();i++)
                {
                    // Clears every other selected activity, including ones scrolled out of view,
                    // before the clicked one is marked.
                    if(activityList.get(i).getCount()==10)
                    {
                        activityList.get(i).setCount(9);
                        getChildView(i,activitiesGrid).setActivated(false);

                    }
                }

                view.setActivated(true);
                activityList.get(index).setCount(10);

                // Replaces every item so that only the clicked position gets the selected icon and
                // count 10.
                updateActivityItems(index);
            }

            activitiesAdapter.notifyDataSetChanged();
            return;
        }
    };
    private AdapterView.OnItemClickListener modesClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int index, long id) {
            // The mode grid holds one item, so only position 0 can be clicked.
            if (index == 0)//only the first mode item is handled
            {
                try {
                    // Whatever the third tab's parent field refers to is enabled in every branch;
                    // if there is no third tab, the exception is swallowed and the click does
                    // nothing.
                    View tabComplemento = tabs.getTabAt(2).parent;
                    // Cycles on the current item's selectedIndex: unlimited (9) goes to unselected
                    // full (0) with all options cleared; all day (8) goes to selected unlimited
                    // with all options cleared; full (0) or -1 goes to selected all day with all
                    // eight options selected.
                    switch (modeList.get(0).selectedIndex) {

                        case 9: {
                            // If unlimited selected we need to select full mode
                            modeList.set(0, createFullModeItem(false));
                            updateOptionItems(false);
                            view.setActivated(false);
                            modeList.get(index).setCount(9);
                            modesAdapter.notifyDataSetChanged();
                            optionsAdapter.notifyDataSetChanged();
                            tabComplemento.setEnabled(true);
                            return;
                        }
                        case 8: {
                            // Allday selected and we have to unselect!
                            modeList.set(0, createUnlimitedModeItem(true));
                            updateOptionItems(false);
                            view.setActivated(true);
                            modesAdapter.notifyDataSetChanged();
                            optionsAdapter.notifyDataSetChanged();
                            tabComplemento.setEnabled(true);

                            return;
                        }
                        case 0: {

                            // Full Mode or none, is important to know if it is deselect mode
                            modeList.set(0, createAllDayModeItem(true));
                            updateOptionItems(true);
                            view.setActivated(true);

                            modesAdapter.notifyDataSetChanged();
                            optionsAdapter.notifyDataSetChanged();
                            //Enable interface
                            tabComplemento.setEnabled(true);
                            return;
                        }
                        case -1: {
                            // Full Mode or none, is important to know if it is deselect mode
                            modeList.set(0, createAllDayModeItem(true));
                            updateOptionItems(true);
                            view.setActivated(true);

                            //Enable interface
                            tabComplemento.setEnabled(true);
                            modesAdapter.notifyDataSetChanged();
                            optionsAdapter.notifyDataSetChanged();

                            return;
                        }
                    }//case
                } catch (Exception ex) {
                }

            }
        }
    };
    /**
     * Toggling any option also changes the single mode item, keeping "all day" equivalent to "all
     * eight options selected".
     */
    private AdapterView.OnItemClickListener optionsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view, int index, long id) {
            try {
                View tabComplemento = tabs.getTabAt(2).parent;
                // Deselecting an option always drops all-day mode, resetting the mode item to
                // unselected full (selectedIndex 0).
                if (view.isActivated()) {
                    getChildView(0, mainGrid).setActivated(false);
                    modeList.get(0).selectedIndex = 0;
                    modeList.get(0).setCount(9);
                    view.setActivated(false);
                    tabComplemento.setEnabled(true);
                    optionList.get(index).setCount(9);
                    // Rebuilds the clicked option through the factory for its position, so both
                    // its icon and its count change; the case order must match the order used in
                    // buildModes.
                    switch (index) {
                        case 0: {
                            optionList.set(index, createRecentModeItem(false));
                            break;
                        }

                        case 1: {
                            optionList.set(index, createFeaturedModeItem(false));
                            break;
                        }

                        case 2: {
                            optionList.set(index, createStudyModeItem(false));
                            break;
                        }

                        case 3: {
                            optionList.set(index, createGamesModeItem(false));
                            break;
                        }
                        case 4: {

                            optionList.set(index, createEbookModeItem(false));
                            break;
                        }
                        case 5: {
                            optionList.set(index, createMusicModeItem(false));
                            break;
                        }
                        case 6: {
                            optionList.set(index, createCameraModeItem(false));
                            break;
                        }
                        case 7: {
                            optionList.set(index, createSocialModeItem(false));
                            break;
                        }
                    }

                    // Unselect modes
                    modeList.set(0, createFullModeItem(false));
                    modesAdapter.notifyDataSetChanged();
                } else {
                    // Counts the options that were selected before this click, so 7 means this
                    // click completes all eight. For example, with seven options at 10, tapping
                    // the eighth switches the mode item to selected all day; any smaller count
                    // leaves the mode as unselected full.
                    int selectedOptions = 0;
                    for (int i = 0; i < optionList.size(); i++)
                        if (optionList.get(i).getCount() == 10)
                            selectedOptions += 1;
                    if (selectedOptions == 7) {
                        getChildView(0, mainGrid).setActivated(true);
                        modeList.get(0).setCount(10);
                        modeList.set(0, createAllDayModeItem(true));
                        view.setActivated(true);
                    } else {
                        view.setActivated(false);
                        modeList.set(0, createFullModeItem(false));
                    }
                    tabComplemento.setEnabled(true);
                    // Set after the count above, which is why the threshold is 7 and not 8.
                    optionList.get(index).setCount(10);
                    switch (index) {
                        case 0: {
                            optionList.set(index, createRecentModeItem(true));
                            break;
                        }
                        case 1: {
                            optionList.set(index, createFeaturedModeItem(true));
                            break;
                        }
                        case 2: {
                            optionList.set(index, createStudyModeItem(true));
                            break;
                        }
                        case 3: {
                            optionList.set(index, createGamesModeItem(true));
                            break;
                        }
                        case 4: {
                            optionList.set(index, createEbookModeItem(true));
                            break;
                        }
                        case 5: {
                            optionList.set(index, createMusicModeItem(true));
                            break;
                        }
                        case 6: {
                            optionList.set(index, createCameraModeItem(true));
                            break;
                        }
                        case 7: {
                            optionList.set(index, createSocialModeItem(true));
                            break;
                        }
                    }
                    modesAdapter.notifyDataSetChanged();
                }
                optionsAdapter.notifyDataSetChanged();

            } catch (Exception ex) {
            }
        }
    };
    private AdapterView.OnItemClickListener appsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View childView, int pos, long id) {
            try {
                // Position pos indexes appItems because the adapter was built over this same list
                // object, and reloadApps keeps that object.
                AppItem item = appItems.get(pos);
                String packageName = item.getPackageName();
                int index = selectedPackages.indexOf(packageName);
                boolean activated;
                // The view's activated flag is the toggle: state 5 and adding the package select,
                // state 6 and removing it deselect; the indexOf checks keep the add from
                // duplicating and the remove from failing.
                if (!childView.isActivated()) {
                    item.setSelectionState(5);
                    activated = true;
                    getChildView(pos, appsGrid).setActivated(true);

                    // Add it to our selected packages, used later to save the selected packages
                    if (index < 0)
                        selectedPackages.add(packageName);
                } else {
                    item.setSelectionState(6);
                    activated = false;
                    getChildView(pos, appsGrid).setActivated(false);

                    // Remove it from our selected packages, used later to save the selected packages
                    if (index >= 0)
                        selectedPackages.remove(index);

                }
                childView.setActivated(activated);
                appsAdapter.notifyDataSetChanged();
            } catch (Exception ex) {

            }
        }

    };

    /**
     * Check if mode applies.
     */
    private boolean containsMode(String modesString, String mode) {
        // "8" (all day) counts as containing every option, "9" and "" contain none, and anything
        // else is a substring test on the joined ids. For example, "2_5" contains "5" but not "3".
        if (modesString.equalsIgnoreCase("8"))
            return true;
        else if (modesString.equalsIgnoreCase("9") || modesString.equalsIgnoreCase(""))
            return false;
        else return modesString.contains(mode);
    }

    /**
     * Create "all day" mode item.
     */
    private Elementos createAllDayModeItem(boolean selected) {
        // Same label as the full item, but it uses the coloured icon, and selectedIndex 8 marks
        // the mode as all day.
        Elementos item;
        int status = selected ? 10 : 9;
        item = new Elementos(getString(R.string.modefull), R.drawable.completo, status);
        item.selectedIndex = 8;
        return item;
    }

    /**
     * Create "full" mode item.
     */
    private Elementos createFullModeItem(boolean selected) {
        // selectedIndex 0 is the neutral mode: app retention then follows the selected options.
        Elementos item;
        int status = selected ? 10 : 9;
        item = new Elementos(getString(R.string.modefull), R.drawable.completo_disabled, status);
        item.selectedIndex = 0;
        return item;
    }

    private String getString(int resourceId) {
        // Call resources method
        return activity.getString(resourceId);
    }

    public void setTitleIcon(Drawable icon) {
    }

    /**
     * Depends only on selectedPackages, not on whether the app is retained.
     */
    private void updateAppState(AppItem item) {
        int index = selectedPackages.indexOf(item.getPackageName());
        // 5: selected, 6: not selected
        item.setSelectionState((index >= 0) ? 5 : 6);
    }

    /**
     * The last entry with an activity type of 0 or more wins; if there is none, activeActivityId
     * stays -1 and nothing is preselected.
     */
    private void buildActivities(ArrayList<PlannerData> plannerData) {
        int activeActivityId = -1;
        for (PlannerData data : plannerData) {
            int activityId = data.getActivityType();
            if(activityId>=0)
            {
                activeActivityId = activityId;
            }
        }

        // Build activity items
        activityList.add(new Elementos(activity.getString(R.string.acomer),
                (activeActivityId==0) ? R.drawable.acenar:R.drawable.acenar2,
                activeActivityId==0? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.adormir),
                             (activeActivityId==1) ? R.drawable.adormir:R.drawable.adormir2,
                             activeActivityId==1? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.aestudiar),
                             (activeActivityId==2) ? R.drawable.aestudiar:R.drawable.aestudiar2,
                             activeActivityId==2? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.alavarselosdientes),
                             (activeActivityId==3) ? R.drawable.lavardientes:R.drawable.lavardientes2,
                             activeActivityId==3? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.vamonos),
                             (activeActivityId==4) ? R.drawable.vamonos:R.drawable.vamonos2,
                             activeActivityId==4? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.aducharse),
                             (activeActivityId==5) ? R.drawable.aducharse:R.drawable.aducharse2,
                             activeActivityId==5? 10:9));

        activityList.add(new Elementos(activity.getString(R.string.hablemos),
                             (activeActivityId==6) ? R.drawable.hablar:R.drawable.hablar2,
                             activeActivityId==6? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.ajugar),
                             (activeActivityId==7) ? R.drawable.deporte:R.drawable.deporte2,
                             activeActivityId==7? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.pausar),
                             (activeActivityId==8) ? R.drawable.prayer:R.drawable.prayer2,
                             activeActivityId==8? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.contestame),
                             (activeActivityId==9) ? R.drawable.contestame:R.drawable.contestame2,
                             activeActivityId==9? 10:9));
        activityList.add(new Elementos(activity.getString(R.string.apagar),
                             (activeActivityId==10) ? R.drawable.apagar:R.drawable.apagar2,
                             activeActivityId==10? 10:9));

        activitiesAdapter = new ElementosAdapter(activity,activityList,3);//3:activities adapter
        activitiesGrid.setOnItemClickListener(activitiesClickListener);
        activitiesGrid.setAdapter(activitiesAdapter);
    }

    /**
     * Setup applications grid.
     */
    private void setupApps(ArrayList<AppItem> appItems, ArrayList<PlannerData> plannerData) {
        // Non-empty labels are taken as package names; a null label would throw here, and the
        // catch would skip the sort and adapter setup.
        try {
            for (PlannerData data : plannerData) {
                String packageName = data.getLabel();
                if (!packageName.equals(""))
                    selectedPackages.add(packageName);
            }
            // Sorted before the adapter is built, so grid positions follow the sorted order.
            Collections.sort(appItems);

            appsAdapter = new PlannerAppsAdapter(activity, appItems);
            appsGrid.setOnItemClickListener(appsClickListener);
            appsGrid.setAdapter(appsAdapter);

        } catch (Exception ex) {
        }

    }

    /**
     * Update application selections.
     */
    private void updateAppSelection() {
        try {
            // 8 retains every app, 9 retains none, and any other value retains by option. With no
            // options selected, every app is retained; otherwise an app is retained only if its
            // primary mode is among the selected ids. For example, with Games (3) and Music (5)
            // selected, the modes are [3, 5] and only apps whose primary mode is 3 or 5 are
            // retained.
            int index = modeList.get(0).selectedIndex;
            switch (index) {
                case 8: {  // Full mode

                    // Allow run in this mode
                    for (AppItem item : appItems) {
                        item.setRetained(true);
                        updateAppState(item);
                    }
                    break;
                }
                case 9: {
                    // Apagados
                    for (AppItem item : appItems) {
                        item.setRetained(false);
                        updateAppState(item);
                    }
                    break;
                }
                default: {
                    // Get selected values as integers list
                    ArrayList<Integer> modes = getSelectedOptionIds();

                    if (modes.size() == 0) {
                        // Allow run in this mode
                        for (AppItem item : appItems) {
                            item.setRetained(true);
                            updateAppState(item);
                        }
                    } else {
                        // Allow specified apps
                        for (AppItem item : appItems) {
                            item.setRetained((modes.indexOf(item.getPrimaryMode()) >= 0));
                            updateAppState(item);
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Replaces all eleven items; passing -1 leaves every one unselected. The order and icons must
     * stay in step with buildActivities.
     */
    private void updateActivityItems(int index){
        activityList.set(0, new Elementos(activity.getString(R.string.acomer),
                (index==0) ? R.drawable.acenar:R.drawable.acenar2,
                index==0? 10:9));
        activityList.set(1, new Elementos(activity.getString(R.string.adormir),
                (index==1) ? R.drawable.adormir:R.drawable.adormir2,
                index==1? 10:9));
        activityList.set(2, new Elementos(activity.getString(R.string.aestudiar),
                (index==2) ? R.drawable.aestudiar:R.drawable.aestudiar2,
                index==2? 10:9));
        activityList.set(3, new Elementos(activity.getString(R.string.alavarselosdientes),
                (index==3) ? R.drawable.lavardientes:R.drawable.lavardientes2,
                index==3? 10:9));
        activityList.set(4, new Elementos(activity.getString(R.string.vamonos),
                (index==4) ? R.drawable.vamonos:R.drawable.vamonos2,
                index==4? 10:9));
        activityList.set(5, new Elementos(activity.getString(R.string.aducharse),
                (index==5) ? R.drawable.aducharse:R.drawable.aducharse2,
                index==5? 10:9));

        activityList.set(6, new Elementos(activity.getString(R.string.hablemos),
                (index==6) ? R.drawable.hablar:R.drawable.hablar2,
                index==6? 10:9));
        activityList.set(7, new Elementos(activity.getString(R.string.ajugar),
                (index==7) ? R.drawable.deporte:R.drawable.deporte2,
                index==7? 10:9));
        activityList.set(8, new Elementos(activity.getString(R.string.pausar),
                (index==8) ? R.drawable.prayer:R.drawable.prayer2,
                index==8? 10:9));
        activityList.set(9, new Elementos(activity.getString(R.string.contestame),
                (index==9) ? R.drawable.contestame:R.drawable.contestame2,
                index==9? 10:9));
        activityList.set(10, new Elementos(activity.getString(R.string.apagar),
                (index==10) ? R.drawable.apagar:R.drawable.apagar2,
                index==10? 10:9));


    }
    /**
     * Build items for modes.
     */
    private void buildModes(ArrayList<PlannerData> plannerData) {
        // Joins the non-negative mode types with "_" in entry order; for example, entries with
        // modes 2 and 5 give "2_5", and no modes give "".
        modeList.clear();
        String modesString = "";
        for (PlannerData data : plannerData) {
            int modeNumber = data.getModeType();
            if(modeNumber>=0)
            {
                if (modesString.equalsIgnoreCase(""))
                    modesString = String.valueOf(modeNumber);
                else
                    modesString = modesString + "_" + String.valueOf(modeNumber);
            }
        }
        Elementos modeItem;
        View tabComplemento = tabs.getTabAt(2).parent;
        // Only the exact string "8" selects all day and only "9" selects unlimited; everything
        // else, including "", gives unselected full.
        if (modesString.equalsIgnoreCase("8")) {
            // Full Mode or none, is important to know if it is deselect mode
            modeItem = createAllDayModeItem(true);
            tabComplemento.setEnabled(true);
        } else {
            tabComplemento.setEnabled(true);
            modeItem = modesString.equalsIgnoreCase("9") ?
                    createUnlimitedModeItem(true) : createFullModeItem(false);
        }

        modeList.add(modeItem);
        modesAdapter = new ElementosAdapter(activity, modeList, 5);//5:modesAdapter
        mainGrid.setOnItemClickListener(modesClickListener);
        mainGrid.setAdapter(modesAdapter);

        // Now we have to load the options
        optionList.clear();

        // Each option's selected flag comes from containsMode, so "8" selects all eight options
        // and "9" selects none.
        optionList.add(createRecentModeItem(containsMode(modesString, "0")));

        optionList.add(createFeaturedModeItem(containsMode(modesString, "1")));

        optionList.add(createStudyModeItem(containsMode(modesString, "2")));

        optionList.add(createGamesModeItem(containsMode(modesString, "3")));

        optionList.add(createEbookModeItem(containsMode(modesString, "4")));

        optionList.add(createMusicModeItem(containsMode(modesString, "5")));

        optionList.add(createCameraModeItem(containsMode(modesString, "6")));

        optionList.add(createSocialModeItem(containsMode(modesString, "7")));

        optionsAdapter = new ElementosAdapter(activity, optionList, 4);
        optionsGrid.setOnItemClickListener(optionsClickListener);
        optionsGrid.setAdapter(optionsAdapter);
    }

    /**
     * Create "unlimited" mode item.
     */
    private Elementos createUnlimitedModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        // selectedIndex 9 marks unlimited; saveSelections stores it directly, and
        // updateAppSelection retains no apps for it.
        item = new Elementos(getString(R.string.mode_alllimited), R.drawable.completo_disabled, status);
        item.selectedIndex = 9;
        return item;
    }

    /**
     * Get selected mode options.
     */
    private ArrayList<Integer> getSelectedOptionIds() {
        // Collects the selectedIndex of every option at count 10 and sorts them ascending. For
        // example, selecting Music and then Recent gives [0, 5]. The sort lets saveSelections
        // compare the joined string with the fixed all-options string.
        ArrayList<Integer> modes = new ArrayList<>();
        for (int i = 0; i < optionList.size(); i++) {
            Elementos option = optionList.get(i);
            if (option.getCount() == 10) {
                modes.add(option.selectedIndex);
            }
        }

        // Sort lst to be able to compare strings
        Collections.sort(modes);
        return modes;
    }

    /**
     * Create "camera" mode item.
     */
    private Elementos createCameraModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        // Like the other option factories: a selected item gets the coloured icon and count 10,
        // and selectedIndex records the item's fixed position in optionList.
        int drawableId = selected ? R.drawable.camara : R.drawable.camara_disabled;
        item = new Elementos(getString(R.string.modecamera), drawableId, status);
        item.selectedIndex = 6;
        return item;
    }

    /**
     * Reset selections.
     */
    private void resetSelections() {
        for (int i = 0; i < optionList.size(); i++) {
            optionList.get(i).setCount(9);
        }

        // Deactivate all elements
        for(int i = 0; i < activityList.size();i++)
        {
            activityList.get(i).setCount(9);
        }

        modeList.get(0).setCount(9);


        // Apps
        for (int i = 0; i < appItems.size(); i++) {
            // Every app goes back to state 6 regardless of the selectedPackages contents.
            appItems.get(i).setSelectionState(6);
        }
    }

    /**
     * Create "ebook" mode item.
     */
    private Elementos createEbookModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.ebook : R.drawable.ebook_disabled;
        item = new Elementos(getString(R.string.modeebook), drawableId, status);
        item.selectedIndex = 4;
        return item;
    }

    /**
     * Create "featured" mode item.
     */
    private Elementos createFeaturedModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.destacadas : R.drawable.destacadas_disabled;
        item = new Elementos(getString(R.string.modefeatured), drawableId, status);
        item.selectedIndex = 1;
        return item;
    }

    /**
     * Create "games" mode item.
     */
    private Elementos createGamesModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.juegoonline : R.drawable.juegoonline_disabled;
        item = new Elementos(getString(R.string.modegames), drawableId, status);
        item.selectedIndex = 3;
        return item;
    }

    /**
     * Create "media player" mode item.
     */
    private Elementos createMusicModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.musica : R.drawable.musica_disabled;
        item = new Elementos(getString(R.string.modemedialplayer), drawableId, status);
        item.selectedIndex = 5;
        return item;
    }

    /**
     * Create "recently installed" mode item.
     */
    private Elementos createRecentModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.recieninstall : R.drawable.recieninstall_disabled;
        item = new Elementos(getString(R.string.modorecentylyinstalled), drawableId, status);
        item.selectedIndex = 0;
        return item;
    }

    /**
     * Create "social networks" mode item.
     */
    private Elementos createSocialModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.snapchat : R.drawable.snapchat_disabled;
        item = new Elementos(getString(R.string.modesocialnetworks), drawableId, status);
        item.selectedIndex = 7;
        return item;
    }

    /**
     * Create "study" mode item.
     */
    private Elementos createStudyModeItem(boolean selected) {
        Elementos item;
        int status = selected ? 10 : 9;
        int drawableId = selected ? R.drawable.estudio : R.drawable.estudio_disabled;
        item = new Elementos(getString(R.string.modoestudio), drawableId, status);
        item.selectedIndex = 2;
        return item;
    }

    /**
     * Update option items.
     */
    private void updateOptionItems(boolean selected) {
        // Used by the mode listener to select all options (entering all day) or clear them all; it
        // rebuilds every item through its positional factory.
        for (int i = 0; i < optionList.size(); i++) {
            getChildView(i, optionsGrid).setActivated(true);
            switch (i) {
                case 0: {
                    optionList.set(i, createRecentModeItem(selected));
                    break;
                }
                case 1: {
                    optionList.set(i, createFeaturedModeItem(selected));
                    break;
                }
                case 2: {
                    optionList.set(i, createStudyModeItem(selected));
                    break;
                }
                case 3: {
                    optionList.set(i, createGamesModeItem(selected));
                    break;
                }
                case 4: {
                    optionList.set(i, createEbookModeItem(selected));
                    break;
                }
                case 5: {
                    optionList.set(i, createMusicModeItem(selected));
                    break;
                }
                case 6: {
                    optionList.set(i, createCameraModeItem(selected));
                    break;
                }
                case 7: {
                    optionList.set(i, createSocialModeItem(selected));
                    break;
                }

            } //switch

        } //for items

    }

    /**
     * Reload applications.
     */
    public void reloadApps() {
        // Does nothing until setupApps has created the adapter.
        try {
            if (appsAdapter != null) {
                appsLoader = new AppListStore(activity, DeviceManager.SELECTED);
                if (appItems == null)
                    appItems = appsLoader.getVisibleItems();
                else {
                    ArrayList<AppItem> reloadedItems = appsLoader.getVisibleItems();

                    // Copy selection
                    for (AppItem item : appItems) {
                        for (AppItem reloaded : reloadedItems) {
                            if (reloaded.getPackageName().equalsIgnoreCase(item.getPackageName())) {
                                reloaded.setRetained(item.isRetained());
                                reloaded.setSelectionState(item.getSelectionState());
                                break;
                            }
                        }
                    }
                    // Keep our instance
                    appItems.clear();
                    for (AppItem item : reloadedItems) {
                        appItems.add(item);
                    }
                }
                appsAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void dismiss() {
        // Pairs with show, so the icon listener is registered only while the dialog is showing;
        // the dismiss listener runs inside super.dismiss, before the removal.
        super.dismiss();
        IconCache.removeListener(iconListener);
    }

    @Override
    public void show() {
        super.show();
        IconCache.addListener(iconListener);
    }

    /**
     * Gather selections.
     */
    public void saveSelections(int day, int hour, Map<String, Object> dataMap) {
        //Actividad
        try{
            // Writes three entries under the selected device's schedule path: liKey for the
            // activity, muKey for the mode and apKey for the apps. Because exceptions are
            // swallowed, a failure partway leaves any earlier entries in the map.
            String liKey = PolicySync.liKey(day, hour);
            boolean found = false;
            //Check activity selected
            for(int i = 0; i < activityList.size();i++)
            {
                // Stores the position of the first selected activity as text, for example "4"; if
                // none is selected, the key gets a null value.
                if(activityList.get(i).getCount()==10)
                {
                    String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) +liKey;
                    dataMap.put(recordKey, String.valueOf(i));
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) +liKey;
                dataMap.put(recordKey, null);
            }
            // Save mode
            int modeIndex = modeList.get(0).selectedIndex;
            String muKey = PolicySync.muKey(day, hour);

            // All day (8) and unlimited (9) are stored as their own number; any other mode stores
            // the selected option ids.
            switch (modeIndex) {
                case 8:  // default all day mode
                case 9: { // Apagados
                    String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + muKey;
                    dataMap.put(recordKey, String.valueOf(modeIndex));
                    break;
                }

                default: { //Complete mode, partial selection
                    ArrayList<Integer> modes = getSelectedOptionIds();
                    String modesString = "";
                    for (Integer mode : modes) {
                        // Option ids come from the factories as 0 to 7, so this filter only guards
                        // against the reserved values -1, 8 and 9.
                        if ((mode != -1) && (mode != 9) && (mode != 8)) {
                            if (modesString.isEmpty())
                                modesString = String.valueOf(mode);
                            else
                                modesString = String.format("%s_%d", modesString, mode);
                        }
                    }
                    // No options gives a null value; all eight options collapse to "8", matching
                    // all day; otherwise the sorted ids are stored, for example "2_5".
                    if (modesString.equalsIgnoreCase("")) {
                        String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + muKey;

                        dataMap.put(recordKey, null);
                    } else if (modesString.equalsIgnoreCase("0_1_2_3_4_5_6_7")) {
                        String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + muKey;
                        dataMap.put(recordKey, "8");
                    } else {
                        String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + muKey;
                        dataMap.put(recordKey, modesString);
                    }
                    break;
                }

            }

            // Apps
            // Find selected apps
            ArrayList<String> appList = new ArrayList<>();
            for (int i = 0; i < appItems.size(); i++) {
                // Uses each AppItem's selection state, not the selectedPackages field.
                if (appItems.get(i).getSelectionState() == 5) {
                    appList.add(appItems.get(i).getPackageName());
                }
            }

            // Sort before joining
            Collections.sort(appList);
            // This local string shadows the selectedPackages field. The sorted names are joined
            // with "_": for example, "b.app" and "a.app" are stored as "a.app_b.app", and an empty
            // result gives a null value.
            String selectedPackages = "";
            for (String packageName : appList) {
                if (selectedPackages.isEmpty())
                    selectedPackages = String.valueOf(packageName);
                else
                    selectedPackages = String.format("%s_%s", selectedPackages, packageName);
            }

            String apKey = PolicySync.apKey(day, hour);
            if (!selectedPackages.equals("")) {
                String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + apKey;
                dataMap.put(recordKey, selectedPackages);
            } else {
                String recordKey = DatabasePaths.schedulePath(DeviceManager.SELECTED) + apKey;
                dataMap.put(recordKey, null);
            }
        }catch(Exception ex){}
    }
}
