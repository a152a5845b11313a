/*
 * Runs the chat screen: a pager of up to four fragments (group list, friends, chat room, profile)
 * moved by code through fixed indexes, and a toolbar whose avatar, title and subtitle follow the
 * current fragment. Fragments report themselves through setCurrentFragment, which drives menu
 * visibility and the toolbar. Back handling returns from the chat room or the profile to the group
 * tab, and closes the activity from the group tab. Text shared in through a send intent is held in
 * pendingSharedText and retried on the main handler until a group or chat fragment is current. The
 * activity also chains contact syncs across devices through AppListSync, and listens for avatar
 * loads between onStart and onStop.
 */
package com.pelrelio.familychat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.familychat.crypto.ImageUtils;
import com.pelrelio.familychat.service.AvatarCache;
import com.pelrelio.familychat.service.ChatCallback;
import com.pelrelio.familychat.ui.BaseChatFragment;
import com.pelrelio.familychat.ui.ChatFragment;
import com.pelrelio.familychat.ui.ChatGroupFragment;
import com.pelrelio.familychat.ui.FriendsFragment;
import com.pelrelio.familychat.ui.ProfileInfoFragment;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.register.CustomViewPager;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.AppListSync;
import com.pelrelio.sync.NodeSyncListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainChatActivity
        extends AppCompatActivity
        implements AvatarCache.AvatarListener {


    private TabLayout tabLayout = null;

    private MenuItem profileMenuItem = null;
    private MenuItem changeAvatarMenuItem = null;
    private MenuItem clearAvatarMenuItem = null;
    private MenuItem cameraAvatarMenuItem = null;
    private ImageView logoImage = null;
    private TextView logoTitle = null;
    private TextView logoSubTitle = null;
    private RelativeLayout mainBase = null;
    private CoordinatorLayout appBase = null;
    private TextView titleView = null;

    /**
     * Set only through setCurrentFragment and null until a fragment reports itself; the menu,
     * toolbar, avatar and shared-text logic all read it.
     */
    private BaseChatFragment currentFragment = null;
    /**
     * An empty string means no room is open; openChatRoom sets it and showGroupTab clears it.
     */
    private String currentRoomId = "";

    /**
     * Each fragment is created once in setupViewPager and only while a session is active, so all
     * four may stay null; their add order fixes the pager indexes 0 to 3 that the navigation
     * methods use.
     */
    private ChatGroupFragment groupFragment = null;
    private FriendsFragment friendsFragment = null;
    private ChatFragment chatRoomFragment = null;
    private ProfileInfoFragment profileFragment = null;

    /* Para gestionar mensaje compartido */
    private String pendingSharedText = "";
    /**
     * Created during field initialization, so it posts to the looper of the thread that builds the
     * activity, which is the main thread.
     */
    private Handler handler = new Handler();

    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;


    // =========================
    // MANEJAR BOTÓN ATRÁS
    // =========================
    private boolean handleBackPress() {
        // Checked in this order: an open chat room or the profile goes back to the group tab, and
        // the group tab closes the activity. If the fragments were never created, the null access
        // is caught and returning false lets the caller fall back to default handling.
        try {
            if (chatRoomFragment.isShowing()) {
                showGroupTab();
                return true;
            } else if (groupFragment.isShowing()) {
                finish();
                return true;
            } else if (profileFragment.isShowing()) {
                showGroupTab();
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }



    // =========================
    // COMPARTIR MENSAJE 1/2
    // =========================
    private void postSharedTextDelivery() {
        // The first attempt runs after 100 ms, giving a new or resumed activity time to report its
        // current fragment; retries use 500 ms.
        handler.postDelayed(deliverSharedTextTask, 100);
    }

    // =========================
    // COMPARTIR MENSAJE 2/2
    // =========================
    private Runnable deliverSharedTextTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Entrar solo si pendingSharedText no es nulo ni vacío
                if (pendingSharedText != null && !pendingSharedText.equals("")) {


                    // Only a group or chat fragment can send. Any other current fragment, or none,
                    // reschedules the task every 500 ms until onPause clears the text and removes
                    // the callbacks.
                    if (currentFragment != null) {
                        // Verificar el tipo específico de currentFragment
                        if (currentFragment instanceof ChatGroupFragment) {
                            // Lógica específica para ChatGroupFragment
                            currentFragment.sendMessage(pendingSharedText);
                            // Clearing the text after sending stops any later run of the task from
                            // sending it again.
                            pendingSharedText = "";
                        } else if (currentFragment instanceof ChatFragment) {
                            // Lógica específica para ChatFragment
                            currentFragment.sendMessage(pendingSharedText);
                            pendingSharedText = "";
                        } else {
                            // Para otros tipos de fragmento, volver a intentar después
                            handler.postDelayed(deliverSharedTextTask, 500);
                        }
                    } else {
                        // Si currentFragment es nulo, intentarlo de nuevo más tarde
                        handler.postDelayed(deliverSharedTextTask, 500);
                    }
                }
            }
            catch (Exception ex) {}
        }
    };


    // =========================
    // SETUP TABS
    // =========================

    private void setupTabs() {
        try {
            // Needs viewPager, which onCreate looks up before this is called; any failure leaves
            // the tabs unset without notice.
            tabLayout = findViewById(R.id.tabs);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorIndivateTab));

            setupViewPager(viewPager);

            // Binding after the adapter is set makes the TabLayout build one tab per page; because
            // getPageTitle returns null, the tabs carry icons only.
            tabLayout.setupWithViewPager(viewPager);
            setupTabIcons();

        }
        catch (Exception ex) {}


    }


    /**
     * The fallback updateToolbarForFragment uses when it fails: the bundled placeholder image,
     * scaled and framed the same way as a room avatar.
     */
    private void setDefaultAvatar() {
        try {
            Resources resources = getResources();
            Bitmap defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.vacio);
            int borderColor = getResources().getColor(R.color.colorAccent2);
            int borderWidthPx = (int)getResources().getDimension(R.dimen.avatar_circle_bar);
            float avatarSizeDp = 48;
            int avatarSizePx = ToolbarHelper.dpToPx(avatarSizeDp, this);

            Bitmap resizedBitmap = ImageUtils.scaleBitmap(defaultBitmap, avatarSizePx, avatarSizePx);
            Bitmap circularBitmap = ImageUtils.toCircleBitmap(this, resizedBitmap, borderColor, borderWidthPx);

            logoImage.setImageBitmap(circularBitmap);

        }
        catch (Exception ex) {}

    }


    // =========================
    // TRANSICIÓN ENTRE ACTIVITYS
    // =========================
    private void setupTransitions() {

        // Slide transitions exist only from API 21 on. Enter and exit both slide from the left
        // edge over 400 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.LEFT);
            slide.setDuration(400);
            slide.setInterpolator(new DecelerateInterpolator());

            getWindow().setExitTransition(slide);
            getWindow().setEnterTransition(slide);

        }

    }
    // =========================
    // SETUP TABS - ICONOS
    // =========================
    private void setupTabIcons() {
        try {
            int[] tabIcons = {
                    R.drawable.ic_tab_group,
                    R.drawable.ic_tab_infor,
                    R.drawable.ic_signup
            };

            // Only the first two tabs get an icon. With no pages, getTabAt returns null and the
            // catch absorbs the failure.
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        }
        catch (Exception ex) {}

    }

    // =========================
    // ACTUALIZAR TITULO TOOLBAR
    // =========================
    public void updateToolbarForFragment() {
        // Shows the avatar and subtitle only for a chat fragment with a room open; every other
        // state hides them and sets the title to 20 sp.
        try {

            boolean mostrarTituloPersonalizado = currentFragment instanceof ChatFragment;

            appBase.setPadding(5, 5, 5, 5);
            mainBase.setPadding(10,10,10,10);

            if (logoImage != null) {
                if (currentFragment instanceof ChatFragment) {
                    String roomId = ((ChatFragment) currentFragment).getRoomId();
                    if (!roomId.equals("")) {

                        Resources resources = getResources();
                        Drawable avatarDrawable = AvatarCache.loadAvatarDrawable(MainChatActivity.this, roomId, true);
                        // A cached avatar is cast to BitmapDrawable. If the cache has none, the
                        // placeholder resource is decoded instead; any failure here goes to the
                        // catch and setDefaultAvatar.
                        Bitmap avatarBitmap = avatarDrawable == null ? BitmapFactory.decodeResource(resources, R.drawable.vacio) : ((BitmapDrawable) avatarDrawable).getBitmap();
                        setAvatarBitmap(avatarBitmap);
                        logoImage.setVisibility(View.VISIBLE);
                        logoTitle.setTextSize(14);
                        logoTitle.setTypeface(logoTitle.getTypeface(), Typeface.BOLD);
                        logoSubTitle.setVisibility(View.VISIBLE);

                    }
                    else {
                        logoImage.setVisibility(View.GONE);
                        logoTitle.setTextSize(20);
                        logoTitle.setTypeface(logoTitle.getTypeface(), Typeface.NORMAL);
                        logoSubTitle.setVisibility(View.GONE);

                    }

                }
                else {
                    logoImage.setVisibility(View.GONE);
                    logoTitle.setTextSize(20);
                    logoTitle.setTypeface(logoTitle.getTypeface(), Typeface.NORMAL);
                    logoSubTitle.setVisibility(View.GONE);

                }
            }
        }
        catch (Exception ex) {

            try {
                setDefaultAvatar();
            }
            catch (Exception ex2) {}

        }

    }

    /**
     * Scales the bitmap to a 48 dp square, then crops it to a circle with an accent-colored border
     * of avatar_circle_bar width.
     */
    private void setAvatarBitmap(Bitmap originalBitmap) {

        int borderColor = getResources().getColor(R.color.colorAccent2);
        int borderWidthPx = (int)getResources().getDimension(R.dimen.avatar_circle_bar);
        float avatarSizeDp = 48;
        int avatarSizePx = ToolbarHelper.dpToPx(avatarSizeDp, this);

        Bitmap resizedBitmap = ImageUtils.scaleBitmap(originalBitmap, avatarSizePx, avatarSizePx);
        Bitmap circularBitmap = ImageUtils.toCircleBitmap(this, resizedBitmap, borderColor, borderWidthPx);
        logoImage.setImageBitmap(circularBitmap);


    }

    // =========================
    // TABS - CLASE TAB FRAGMENT
    // =========================
    class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel lists: entry i in fragments pairs with entry i in titles, and both grow only
         * through addFragment.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // Only the visible page reaches the resumed state; the other pages are held at
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are stored but not returned here, so the tab labels stay empty and the
            // icons stand alone.
            return null;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance each time, so the adapter never builds fragments on
            // demand.
            return fragments.get(position);
        }

    }


    // =========================
    // EVENTO CUANDO SE OBTIENE UN AVATAR
    // =========================
    @Override
    public void onAvatarLoaded(String roomId) {
        // Reloads whichever room's avatar arrived, since roomId is not checked. Only the profile
        // and group fragments react; a chat fragment is left as it is.
        try {
            if (currentFragment instanceof ProfileInfoFragment) {
                currentFragment.reloadMessages();
            }
            if (currentFragment instanceof ChatGroupFragment) {
                currentFragment.reloadMessages();
            }
        }
        catch (Exception ex) {}

    }

    // =========================
    // CALLBACK SINCRONIZACION AGENDA
    // =========================
    private ChatCallback syncListener = null;
    /**
     * Devices still waiting to sync, taken from the front; null after a failure.
     */
    private ArrayList<PhoneData> contactSyncQueue = null;
    /**
     * Handles data-changed and save-finished the same way: it unregisters from the device just
     * finished, then registers the next device, or reports success when the queue is empty.
     * Example with devices A and B: start registers A, the event for A registers B, and the event
     * for B finds the queue empty and calls onSuccess.
     */
    private NodeSyncListener contactSyncCallback = new NodeSyncListener() {
        @Override
        public void onDataChanged() {
            try {
                // Removing the listener first keeps only one registration active, so the next
                // addListener does not stack callbacks.
                AppListSync.removeListener(contactSyncCallback);
                if (contactSyncQueue.size() == 0) {
                    if (syncListener != null) {
                        syncListener.onSuccess();
                        syncListener = null;
                    }
                }
                else {
                    PhoneData pd = contactSyncQueue.get(0);
                    contactSyncQueue.remove(0);
                    AppListSync.addListener(MainChatActivity.this, pd.getSnumber(), true, contactSyncCallback);
                }
            }
            catch (Exception e) {
                // A failure, such as a null queue, abandons the chain without calling
                // syncListener.
                contactSyncQueue = null;
                AppListSync.removeListener(contactSyncCallback);
            }
        }
        // Neither a started save nor a cancellation moves the chain forward; the listener stays
        // registered.
        @Override
        public void onSaveStarted() { }
        @Override
        public void onSyncCancelled() { }
        @Override
        public void onSaveFinished() {
            try {
                AppListSync.removeListener(contactSyncCallback);
                if (contactSyncQueue.size() == 0) {
                    if (syncListener != null) {
                        syncListener.onSuccess();
                        syncListener = null;
                    }
                }
                else {
                    PhoneData pd = contactSyncQueue.get(0);
                    contactSyncQueue.remove(0);
                    AppListSync.addListener(MainChatActivity.this, pd.getSnumber(), true, contactSyncCallback);
                }
            }
            catch (Exception e) {
                contactSyncQueue = null;
                AppListSync.removeListener(contactSyncCallback);
            }
        }
    };

    // =========================
    // EJECUTAR SINCRONIZACION AGENDA
    // =========================
    public void startContactSync(ChatCallback callback) {
        // Calling this again replaces both the callback and the queue. With an empty device list
        // there is nothing to sync, and the callback is called at once.
        try {
            syncListener = callback;
            contactSyncQueue = new DeviceManager(this).getList();
            if (contactSyncQueue.size() == 0) {
                contactSyncCallback.onDataChanged();
                return;
            }
            PhoneData pd = contactSyncQueue.get(0);
            contactSyncQueue.remove(0);
            // Only the first device starts here; contactSyncCallback starts each later device once
            // the previous one finishes.
            AppListSync.addListener(this, pd.getSnumber(), true, contactSyncCallback);
        }
        catch (Exception ex) {}

    }

    // =========================
    // SETEAR FRAGMENT TAB ACTUAL
    // =========================
    public void setCurrentFragment(BaseChatFragment fragment) {
        // Menu visibility and the toolbar follow the new fragment.
        currentFragment = fragment;
        updateMenuVisibility();
        updateToolbarForFragment();
    }


    // =========================
    // SETUP VIEWPAGER
    // =========================
    private void setupViewPager(CustomViewPager viewPager) {
        try {
            // Fragments are added only while a session is active; otherwise the adapter stays
            // empty and the pager shows nothing.
            boolean sessionActive = SessionStore.isActive();
            // Reusing the adapter and checking each fragment for null keeps a second call from
            // adding duplicate pages.
            if (pagerAdapter == null) {
                pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            }

            if (sessionActive && groupFragment == null) {
                groupFragment = new ChatGroupFragment();
                pagerAdapter.addFragment(groupFragment, "GROUP");
            }
            if (sessionActive && friendsFragment == null) {
                friendsFragment = new FriendsFragment();
                pagerAdapter.addFragment(friendsFragment, "FRIEND");
            }
            if (sessionActive && chatRoomFragment == null) {
                chatRoomFragment = new ChatFragment();
                pagerAdapter.addFragment(chatRoomFragment, "CHATROOM");
            }
            if (sessionActive && profileFragment == null) {
                profileFragment = new ProfileInfoFragment();
                pagerAdapter.addFragment(profileFragment, "INFO");
            }

            viewPager.setAdapter(pagerAdapter);

            viewPager.setPagingEnabled(CustomViewPager.FLAG_NO_PAGING);
            // A limit of 4 with four pages keeps every fragment alive, so switching tabs by index
            // does not rebuild them.
            viewPager.setOffscreenPageLimit(4);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) { }

                @Override
                public void onPageSelected(int position) {
                    try {
                        boolean isGroupTab = pagerAdapter.getItem(position) instanceof ChatGroupFragment;
                    } catch (Exception e) {}
                }
            });

            viewPager.setCurrentItem(0);

        }
        catch (Exception ex) {  }

    }

    // =========================
    // ABRIR SALA DE CHAT
    // =========================
    public void openChatRoom(String roomId, String roomName) {
        // The room id is stored before the fragment opens the room, so getRoomId already returns
        // it during openRoom.
        setRoomId(roomId);
        if (chatRoomFragment != null) {
            chatRoomFragment.openRoom(roomId, roomName);
        }
        // El subtítulo lista los nombres de los miembros de la sala
        ChatDatabase store = ChatDatabase.getInstance(this);
        String memberNames = "";
        // Joins trimmed, non-blank names with a comma and a space. For example, members named "A",
        // " " and "B" give "A, B", and a room with no named members gives an empty subtitle.
        for (String memberId : store.getRoomMembers(roomId)) {
            String memberName = store.getUserName(memberId).trim();
            if (!memberName.equals("")) {
                if (!memberNames.equals("")) {
                    memberNames = memberNames + ", ";
                }
                memberNames = memberNames + memberName;
            }
        }
        setSubTitle(memberNames);
        // Index 2 is the chat room page because setupViewPager adds it third.
        viewPager.setCurrentItem(2);
    }

    public String getRoomId() {
        return currentRoomId;
    }


    // =========================
    // MOSTRAR TAB GRUPO
    // =========================
    public void showGroupTab() {
        // Leaving the chat room clears the current room id before the group list reloads.
        setRoomId("");
        if(groupFragment != null) groupFragment.reloadMessages();
        viewPager.setCurrentItem(0);
    }

    // =========================
    // MOSTRAR TAB INFORMACION
    // =========================
    public void showProfileTab() {
        // Reloads before switching so the profile page shows fresh data; index 3 is the fourth
        // page added.
        if(profileFragment != null) profileFragment.reloadMessages();
        viewPager.setCurrentItem(3);
    }


    // =========================
    // BOTÓN ATRÁS EN TOOLBAR
    // =========================
    public void setBackButtonVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (visible) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable backArrowDrawable = getResources().getDrawable(R.drawable.ic_back2);

            // Tints the back arrow with the accent color; SRC_ATOP keeps the icon's shape and
            // replaces its colors.
            backArrowDrawable.setColorFilter(getResources().getColor(R.color.colorAccent),PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(backArrowDrawable);
        }
        else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

    }

    public void setRoomId(String roomId) {
        currentRoomId = roomId;
    }

    // =========================
    // SUBTÍTULO DE LA TOOLBAR
    // =========================
    public void setSubTitle(String subTitle) {

        // Writes the line under the title, which is visible only while a chat room is open.
        logoSubTitle.setText(subTitle);

    }

    // =========================
    // TÍTULO DE LA TOOLBAR
    // =========================

    public void setTitle(String title) {

        // Overloads the framework setTitle with a String parameter, so calls with a String land
        // here and write to the toolbar's logoTitle view.
        logoTitle.setText(title);

    }

    // =========================
    // NAVEGACIÓN HACIA ARRIBA
    // =========================
    @Override
    public boolean onSupportNavigateUp() {
        // Reports the navigation as handled even when handleBackPress did nothing.
        handleBackPress();
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the one from handleBackPress, so leaving the activity
        // always plays the slide animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // =========================
    // BOTÓN ATRÁS
    // =========================
    @Override
    public void onBackPressed() {
        try {
            if (handleBackPress()) {
                return;
            }
            super.onBackPressed();
        } catch (Exception ex) {}
    }

    // =========================
    // ON CREATE
    // =========================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, because a window feature cannot be requested after
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_main);
        setupTransitions();

        Toolbar toolbar = findViewById(R.id.toolbar);
        try {

            if (toolbar != null) {

                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(getResources().getString(R.string.familychat_title));

            }

            // The second lookup also covers a layout without a toolbar. If it returns null, the
            // rest of the try is skipped, including the view lookups below.
            ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            actionBar = getSupportActionBar();

            titleView = new TextView(this);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT
            );

            titleView.setLayoutParams(layoutParams);

            titleView.setText(getString(R.string.mensajes));
            titleView.setTextColor(getResources().getColor(R.color.colorAccent));

            titleView.setGravity(Gravity.LEFT);
            // Converts 30 dp to pixels with the system density; for example, a density of 2.0
            // gives 60 px.
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density); // Aquí ajusta el valor del margen derecho
            titleView.setLayoutParams(layoutParams);

            float textSizeInSp = 24;
            titleView.setTextSize(textSizeInSp);
            titleView.setMaxLines(1); // establecer el número máximo de líneas
            titleView.setEllipsize(TextUtils.TruncateAt.END); // establecer el comportamiento cuando se excede el máximo de líneas

            Typeface customTypeface = ChatConstants.getBoldTypeface(this);
            titleView.setTypeface(customTypeface);

            // setDisplayOptions replaces every flag, which clears home-as-up; that is why it is
            // enabled again below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(titleView);

            // These views are looked up inside the toolbar, so they exist only when the layout has
            // one.
            logoImage = toolbar.findViewById(R.id.logoBar);
            logoTitle = toolbar.findViewById(R.id.logoTitle);
            logoSubTitle = toolbar.findViewById(R.id.logoSubTitle);

            actionBar.setDisplayHomeAsUpEnabled(true);

            viewPager = findViewById(R.id.viewpager);
            appBase = findViewById(R.id.appBase);
            mainBase = findViewById(R.id.mainBase);

        }
        catch (Exception ex) {}

        // Runs after the try, so the tabs are set up even if toolbar setup failed; it relies on
        // viewPager being found above.
        setupTabs();
        // Sends the launch intent down the same path as later intents, so a share that starts the
        // activity is delivered too.
        onNewIntent(getIntent());

    }

    // =========================
    // ON CREATE MENU
    // =========================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu may be created after setCurrentFragment has already run, so visibility is
        // applied here as well.
        getMenuInflater().inflate(R.menu.chat_menu_main, menu);
        profileMenuItem = menu.findItem(R.id.mnuProfile);
        changeAvatarMenuItem = menu.findItem(R.id.mnuChangeAvatar);
        clearAvatarMenuItem = menu.findItem(R.id.mnuClearAvatar);
        cameraAvatarMenuItem = menu.findItem(R.id.mnuCameraAvatar);

        updateMenuVisibility();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // =========================
    // SETEAR VALOR DE INTENT RECEPCIÓN DE MENSAJES
    // =========================
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ACTION_SEND with a text/plain type is acted on; every other intent leaves the
        // pending text as it is.
        String action = intent.getAction();
        String type = intent.getType();
        Bundle bundle = intent.getExtras();
        String id = "";

        if (bundle != null && bundle.containsKey("id")) {
            id = bundle.getString("id");
        }

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {
                try {
                    // A missing EXTRA_TEXT becomes an empty string, and empty text schedules no
                    // delivery.
                    if(((pendingSharedText = intent.getStringExtra( Intent.EXTRA_TEXT)) == null)) {
                        pendingSharedText = "";
                    }

                    if (!pendingSharedText.equals("")) {
                        postSharedTextDelivery();
                    }
                }
                catch (Exception ex) {}
            }

        }

    }

    // =========================
    // OPCIONES DE MENU PRINCIPAL
    // =========================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            int id = item.getItemId();
            // The avatar items act only when the profile fragment is current, but they are
            // consumed either way; updateMenuVisibility hides them on the other tabs.
            switch (id) {

                case R.id.mnuCameraAvatar:
                    if (currentFragment instanceof ProfileInfoFragment) {
                        ((ProfileInfoFragment) currentFragment).showAvatarCameraDialog();
                    }
                    return true;

                case R.id.mnuChangeAvatar:
                    if (currentFragment instanceof ProfileInfoFragment) {
                        ((ProfileInfoFragment) currentFragment).showAvatarGalleryDialog();
                    }
                    return true;

                case R.id.mnuClearAvatar:
                    if (currentFragment instanceof ProfileInfoFragment) {
                        ((ProfileInfoFragment) currentFragment).showAvatarClearDialog();
                    }
                    return true;

                case R.id.mnuProfile:
                    showProfileTab();
                    return true;

                // All three home ids go through the same back logic as the hardware button.
                case android.R.id.home:
                case R.id.homeAsUp:
                case R.id.home:
                    handleBackPress();
                    return true;

                default:
                    return super.onOptionsItemSelected(item);

            }

        }
        catch (Exception ex) {}

        // Reached only after an exception, in which case the item still counts as handled.
        return true;

    }

    @Override
    public void onPause() {

        try {
            // Drops any undelivered shared text and stops the retries, so nothing is sent while
            // the activity is paused.
            pendingSharedText = "";
            handler.removeCallbacks(deliverSharedTextTask);
        }
        catch (Exception ex) {}
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Avatar events reach this activity only between onStart and onStop.
            AvatarCache.addListener(this);
        }
        catch (Exception ex) {}


    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            AvatarCache.removeListener(this);
        }
        catch (Exception ex) {  }

    }

    /**
     * Shows the profile item only on the group tab, and the three avatar items only on the profile
     * tab. The null checks cover calls made before onCreateOptionsMenu has inflated the menu.
     */
    public void updateMenuVisibility() {
        try {

            if (profileMenuItem != null) {
                if (currentFragment instanceof ChatGroupFragment) {
                    profileMenuItem.setVisible(true);
                }
                else {
                    profileMenuItem.setVisible(false);
                }
            }

            if (changeAvatarMenuItem != null) {
                if (currentFragment instanceof ProfileInfoFragment) {
                    changeAvatarMenuItem.setVisible(true);
                }
                else {
                    changeAvatarMenuItem.setVisible(false);
                }
            }

            if (clearAvatarMenuItem != null) {
                if (currentFragment instanceof ProfileInfoFragment) {
                    clearAvatarMenuItem.setVisible(true);
                }
                else {
                    clearAvatarMenuItem.setVisible(false);
                }
            }

            if (cameraAvatarMenuItem != null) {
                if (currentFragment instanceof ProfileInfoFragment) {
                    cameraAvatarMenuItem.setVisible(true);
                }
                else {
                    cameraAvatarMenuItem.setVisible(false);
                }
            }

        }
        catch (Exception ex) { }

    }

}
