/*
 * Shows the apps of the selected child device in nine category pages, switched by a row of nine
 * image buttons or by swiping. The tab index is the shared state that keeps the buttons, the title
 * and the ViewPager in step. onCreate builds the toolbar and status text, the buttons and the
 * pager, then runs SyncRunner. On success it shows the wait dialog and registers this activity
 * with AppListSync and DeviceSettingsSync for DeviceManager.SELECTED. Their callbacks refresh the
 * registered AppsTabFragment and hide the wait dialog. onResume and onPause add and remove the
 * SyncManager listener and use isResumed to decide whether the offline dialog may be touched.
 */
package com.pelrelio.parent.apps;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.devices.DevicesDialog;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.HelpOverlay;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.parent.help.WaitDialog2;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.NotificationStore;
import com.pelrelio.sync.AppListSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.DeviceSettingsSync;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the listener to AppListSync, DeviceSettingsSync, NotificationStore and
 * WaitDialog, so those calls come back into the overrides below.
 */
public class ActivityApps extends AppCompatActivity implements NodeSyncListener, ModeSelectedListener, BackKeyListener {

    /**
     * Button order matches the page order built in setupPager and the indices 0 to 8 used by
     * selectTab, so the three must be kept in step when a category is added or moved.
     */
    private ImageButton completoButton,
            recienButton,
            destacadasButton,
            estudioButton,
            jugarButton,
            ebookButton,
            musicaButton,
            camaraButton,
            rrssButton;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Starts at -1 so that the first selectTab(0, true) in onCreate never matches and always draws
     * every button.
     */
    private int currentTab = -1;
    private TextView tabTitle;
    /**
     * Static and loaded in onCreate from R.array.titulosapps; selectTab indexes it by tab, so the
     * array needs at least nine entries.
     */
    public static String[] tabTitles;
    private ImageButton disabledButton;

    private WaitDialog waitDialog = null;
    private TextView statusText;
    private SyncManager syncManager = null;
    private WaitDialog2 offlineDialog = null;
    /**
     * True only between onResume and onPause; syncListener shows or hides the offline dialog only
     * while it is set.
     */
    private boolean isResumed = false;
    /**
     * Stays null until a page fragment calls setAppsFragment; every refresh path checks for null
     * first.
     */
    private AppsTabFragment appsFragment=null;

    SyncListener syncListener = new SyncListener() {
        @Override
        public void onConnectionChanged(boolean online) {
            try {
                if (offlineDialog != null && isResumed) {
                    if (!online)
                        offlineDialog.show();
                    else
                        offlineDialog.hide(true);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onRefresh() {
            try {
                refreshStatus();
                AppListSync.addListener(ActivityApps.this, DeviceManager.SELECTED, false, ActivityApps.this);
                DeviceSettingsSync.start(ActivityApps.this, DeviceManager.SELECTED, false, ActivityApps.this);
                new NotificationStore(ActivityApps.this, DeviceManager.SELECTED).showLatest(ActivityApps.this);
            } catch (Exception ignored) {
            }
        }
    };

    ToolbarHelper.ToolbarCallback helpListener = new ToolbarHelper.ToolbarCallback() {
        @Override
        public void onTitleClick() {
            try {
                ToolbarHelper.showPopup(ActivityApps.this, 64, R.array.help_apps, new HelpOverlay.OnOverlayTapListener() {
                    @Override
                    public void onTapped(HelpOverlay overlay) {

                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onInfoClick() {
            try {
                // The devices dialog opens only when canShow() allows it.
                DevicesDialog devicesLayout = new DevicesDialog(ActivityApps.this);
                if (devicesLayout.canShow())
                    devicesLayout.show();
            } catch (Exception ignored) {
            }
        }
    };



    /**
     * Does nothing when sel already equals currentTab, even when force is true; force only makes
     * updateTabButton redraw buttons whose activated state has not changed. A button click calls
     * viewPager.setCurrentItem, whose onPageSelected reaches this method too; whichever call runs
     * first does the work and the other returns at once.
     */
    private void selectTab(int sel, boolean force) {
        if (sel != currentTab) {
            currentTab = sel;
            // sel must be a valid index into tabTitles, from 0 to 8.
            tabTitle.setText(tabTitles[sel]);

            // Example: moving from tab 0 to tab 3 activates only estudioButton and deactivates
            // only completoButton; the other seven already match and are skipped unless force is
            // set.
            updateTabButton(currentTab == 0, completoButton, R.drawable.completo, R.drawable.completo_disabled, force);
            updateTabButton(currentTab == 1, recienButton, R.drawable.recieninstall, R.drawable.recieninstall_disabled, force);
            updateTabButton(currentTab == 2, destacadasButton, R.drawable.destacadas, R.drawable.destacadas_disabled, force);
            updateTabButton(currentTab == 3, estudioButton, R.drawable.estudio, R.drawable.estudio_disabled, force);
            updateTabButton(currentTab == 4, jugarButton, R.drawable.juegoonline, R.drawable.juegoonline_disabled, force);
            updateTabButton(currentTab == 5, ebookButton, R.drawable.ebook, R.drawable.ebook_disabled, force);
            updateTabButton(currentTab == 6, musicaButton, R.drawable.musica, R.drawable.musica_disabled, force);
            updateTabButton(currentTab == 7, camaraButton, R.drawable.camara, R.drawable.camara_disabled, force);
            updateTabButton(currentTab == 8, rrssButton, R.drawable.snapchat, R.drawable.snapchat_disabled, force);
        }
    }

    /**
     * The order of addFragment calls fixes each page index, which must match the button indices;
     * the titles are empty because the TextView tabTitle shows the title instead.
     */
    private void setupPager(ViewPager viewPager, int type) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new AppsAllFragment(), "");
        pagerAdapter.addFragment(new AppsOtherFragment(), "");
        pagerAdapter.addFragment(new AppsFeaturedFragment(), "");
        pagerAdapter.addFragment(new AppsStudyFragment(), "");
        pagerAdapter.addFragment(new AppsGamesFragment(), "");
        pagerAdapter.addFragment(new AppsEbookFragment(), "");
        pagerAdapter.addFragment(new AppsMediaFragment(), "");
        pagerAdapter.addFragment(new AppsCameraFragment(), "");
        pagerAdapter.addFragment(new AppsSocialFragment(), "");

        viewPager.setAdapter(pagerAdapter);
    }

    public void setAppsFragment(AppsTabFragment appsFragment) {
        this.appsFragment = appsFragment;
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills together, so one
     * position gives the matching fragment and title.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // With this behavior only the page on screen is resumed; the other pages stay at most
            // in the started state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Sets the activated state, the icon, the background and the help_show_item tag together, so
     * the tag always names the icon on screen.
     */
    private void updateTabButton(boolean active, ImageButton btn, int iconActive, int iconInactive, boolean force) {
        if ((btn.isActivated() != active) || force) {
            btn.setActivated(active);
            btn.setImageResource(active ? iconActive : iconInactive);
            btn.setTag(R.id.help_show_item,(!active?iconInactive:iconActive));
            btn.setBackgroundResource(active ? R.drawable.layerlist_pressed5round : R.drawable.layerlist5round);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = SyncManager.getInstance(this);
        // Created before the SyncManager check.
        offlineDialog = new WaitDialog2(this, this);

        // The whole screen is built only when SyncManager.getInstance returns an instance; any
        // exception while building is swallowed.
        if (syncManager != null) {
            try {
                setContentView(R.layout.fragment_apps);
                findViewById(R.id.baseLayout);
                toolbar = findViewById(R.id.toolbar);


                waitDialog = new WaitDialog(this, this);
                // statusText must exist before refreshStatus runs, because the status text is
                // written into it.
                statusText = ToolbarHelper.buildToolbarBar(toolbar, this, getString(R.string.apps), helpListener);
                refreshStatus();

                tabTitle = findViewById(R.id.tituloTab);
                tabTitles = getResources().getStringArray(R.array.titulosapps);
                completoButton = findViewById(R.id.btnCompleto);
                recienButton = findViewById(R.id.btnRecien);
                destacadasButton = findViewById(R.id.btnDestacadas);
                estudioButton = findViewById(R.id.btnEstudio);
                jugarButton = findViewById(R.id.btnJugar);
                ebookButton = findViewById(R.id.btnEbook);
                musicaButton = findViewById(R.id.btnMusica);
                camaraButton = findViewById(R.id.btnCamara);
                rrssButton = findViewById(R.id.btnRRSS);
                disabledButton = findViewById(R.id.btnDisabled);
                // Kept in the layout but hidden, so it still takes up its space.
                disabledButton.setVisibility(View.INVISIBLE);
                setHomeIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));


                // Each button moves the pager first and then selects its own tab index.
                completoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(0);
                        selectTab(0, false);
                    }
                });

                recienButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(1);
                        selectTab(1, false);
                    }
                });
                destacadasButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(2);
                        selectTab(2, false);
                    }
                });
                estudioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(3);
                        selectTab(3, false);
                    }
                });
                jugarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(4);
                        selectTab(4, false);
                    }
                });
                ebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(5);
                        selectTab(5, false);
                    }
                });
                musicaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(6);
                        selectTab(6, false);
                    }
                });
                camaraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(7);
                        selectTab(7, false);
                    }
                });
                rrssButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(8);
                        selectTab(8, false);
                    }
                });

                setHomeIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
                // Assigned after the click listeners are created; they read the field only when
                // clicked, by which time it is set.
                viewPager = findViewById(R.id.viewpager);
                // Nine is at least the number of pages, so every page stays created while the user
                // switches between tabs.
                viewPager.setOffscreenPageLimit(9);
                // The value passed to onPageSelected is used directly as a tab index.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        selectTab(position, false);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // The pager needs its adapter before setCurrentItem; selectTab(0, true) draws all
                // nine buttons once, whatever state the layout gave them.
                setupPager(viewPager, 0);
                selectTab(0, true);
                viewPager.setCurrentItem(0);
                // Registration with the sync sources waits for SyncRunner to report success; the
                // wait dialog opens first and is closed by onDataChanged, onSaveFinished or
                // onSyncCancelled.
                SyncRunner.run(this, new SyncCallback() {
                    @Override
                    public boolean onError() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        showWait();
                        // Here the third argument is true, while onRefresh passes false.
                        AppListSync.addListener(ActivityApps.this, DeviceManager.SELECTED, true, ActivityApps.this);
                        DeviceSettingsSync.start(ActivityApps.this, DeviceManager.SELECTED, false, ActivityApps.this);
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    public void setHomeIcon(Drawable icon) {
    }

    @Override
    protected void onDestroy() {
        // Hides the wait dialog and unregisters from both sync sources, so no callback reaches
        // this activity after it is destroyed.
        super.onDestroy();
        try {
            hideWait();
            AppListSync.removeListener(this);
            DeviceSettingsSync.removeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Cleared before the listener is removed, so any callback still arriving leaves the
            // offline dialog alone.
            isResumed = false;
            // The offline dialog is closed on leaving the screen, so it is not left showing while
            // the activity is paused.
            offlineDialog.hide(true);
            syncManager.removeListener(syncListener);
        } catch (Exception e) {
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean val = super.onPrepareOptionsMenu(menu);
        ToolbarHelper.fixToolbarWidth(this);
        return val;
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Set before the listener is added, so the first device callback can already show or
            // hide the offline dialog. It is also shown at once when there is no network.
            isResumed = true;
            ToolbarHelper.fixToolbarWidth(this);
            // Checks the network at once instead of waiting for the first connection callback.
            if (!NetworkMonitor.isOnline(this)) {
                offlineDialog.show();
            }
            syncManager.addListener(syncListener);
        } catch (Exception e) {
        }
    }

    ///FUNCIONES PARA EL SINCRONIZADOR
    private void hideWait() {
        // Both swallow exceptions, so either can run while waitDialog is null.
        try {
            waitDialog.hideWait(true);
        } catch (Exception e) {
        }
    }

    private void showWait() {
        try {
            waitDialog.showWait();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSyncCancelled() {
        try {
            hideWait();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataChanged() {
        try{
            if (pagerAdapter!=null) {
                if (appsFragment!=null) appsFragment.refreshAsync();
            }
            hideWait();
        } catch (Exception e) {}

    }

    @Override
    public void onSaveStarted() {
        try{ showWait(); }catch (Exception e){}
    }

    @Override
    public void onSaveFinished() {
        try {
            // A finished save reloads the apps page so it shows the saved state, then closes the
            // wait dialog.
            if (appsFragment!=null) appsFragment.refreshAsync();
            hideWait();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the child's name and connection state for DeviceManager.SELECTED from AppSettings and
     * writes them into statusText; needs statusText from onCreate.
     */
    private void refreshStatus() {
        try {
            AppSettings settings = AppSettings.getInstance(this);
            String name = settings.getHijoNombre(DeviceManager.SELECTED);
            boolean online = settings.getConectado(DeviceManager.SELECTED);
            ToolbarHelper.setStatusText(this, statusText, name, online);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onModeSelected(Dialog dialog, String deviceId, String[] selectedPackages, String mode) {
        // Forwards the chosen packages and mode for deviceId to AppListSync with the flag false,
        // and always returns false.
        AppListSync.applyModeChange(deviceId, selectedPackages, mode, false);
        return false;
    }

    //ir a activity previa
    @Override
    public void onBackPressed() {
        // super.onBackPressed() normally finishes the activity itself; the explicit finish() call
        // also goes through the overridden finish() and its slide transition.
        super.onBackPressed();
        finish();
    }


    @Override
    public void finish() {
        // Overridden so that every exit path, including onBackPressedWhileWaiting and onSupportNavigateUp(), plays the same
        // slide transition.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
