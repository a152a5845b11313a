package com.pelrelio.familychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String me;
    private String other;
    private ActivityController<MainChatActivity> controller;
    private MainChatActivity activity;
    private ViewPager pager;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    private void signIn(String mail, String child) {
        ParentCloud.RegisterCallback done = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        ParentCloud.registerUser(context, mail, "1234", child, done);
        idle();
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        ParentCloud.registerDevice(context, child, done);
        idle();
    }

    /** two parents of one child; the first one signs in again, as at the app's start, and opens the chat */
    private void open(String name) {
        String child = ("tchat" + name + "0000000000000000000000000000").substring(0, 32);
        signIn(name + "@example.org", child);
        other = SessionStore.getUserId();
        FirebaseDatabase.getInstance().getReference().updateChildren(Map.of(DatabasePaths.settingsPath(child) + "le", true));
        signIn(name + "2@example.org", child);
        me = SessionStore.getUserId();
        FriendChatService old = FriendChatService.getInstanceQuiet(context);
        if (old != null) old.release();
        new SyncManager(context);
        idle();
        controller = Robolectric.buildActivity(MainChatActivity.class).setup();
        activity = controller.get();
        idle();
        pager = activity.findViewById(R.id.viewpager);
    }

    private String toolbarText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOnAFamilyMemberOpensTheirRoomAndAMessageReachesThem() {
        open("friend");
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Messages", toolbarText(R.id.logoTitle));
        pager.setCurrentItem(1);
        idle();
        ListView friends = activity.findViewById(R.id.listFriends);
        System.err.println("DBG devices=" + new com.pelrelio.sync.DeviceManager(context).getDevices() + " parents=" + new com.pelrelio.sync.ParentList(context, com.pelrelio.sync.DeviceManager.SELECTED).getList().size() + " friends=" + FriendChatService.getInstanceQuiet(context).getFriends().size());
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("friend@example.org", friends.getAdapter().getItem(0));
        shadowOf(friends).performItemClick(0);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("friend@example.org", read("mn/" + me + "/da/gr/" + other + "/na"));
        assertEquals("friend2@example.org", read("mn/" + other + "/da/gr/" + me + "/na"));

        ((TextView) activity.findViewById(R.id.edit_message)).setText("hello");
        activity.findViewById(R.id.btn_send).performClick();
        idle();
        ListView messages = activity.findViewById(R.id.listMessages);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("hello", messages.getAdapter().getItem(0));
        // my copy was read into this device and left the node; the other parent's waits for them
        assertNull(read("mn/" + me + "/ms"));
        Map<?, ?> inbox = (Map<?, ?>) read("mn/" + other + "/ms");
        Map<?, ?> message = (Map<?, ?>) inbox.values().iterator().next();
        assertEquals(me, message.get("ro"));
        assertEquals("hello", message.get("tx"));
    }

    @Test
    public void theGroupListFollowsTheServiceAndSharedTextGoesIntoTheRoomPicked() {
        open("group");
        // the other parent's device opens a room with this parent and writes into it
        FirebaseDatabase.getInstance().getReference().updateChildren(Map.of(
                "mn/" + me + "/da/gr/" + other, Map.of("na", "Ana", "mb", Map.of(me, true, other, true)),
                "mn/" + me + "/ms/-a1", Map.of("ro", other, "us", other, "tx", "hi", "ti", 5L),
                "my/" + other + "/na", "Ana"));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView groups = activity.findViewById(R.id.recycleListGroup);
        assertEquals(1, groups.getAdapter().getItemCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Ana", toolbarText(R.id.logoSubTitle).replace(", ", ""));
        ListView messages = activity.findViewById(R.id.listMessages);
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Ana: hi", messages.getAdapter().getItem(0));
        assertEquals("shared", messages.getAdapter().getItem(1));

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
