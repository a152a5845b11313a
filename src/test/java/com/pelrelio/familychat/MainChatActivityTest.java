/*
 * Drives MainChatActivity under Robolectric against the app's database and session classes,
 * checking both what the screens show and what is stored at database paths. open signs two parents
 * into one child: the first becomes other, the second becomes me, and the activity starts as me.
 * The tests cover opening a room from the family list and sending a message, the group list and a
 * shared text, renaming on the profile page, the camera avatar round trip, and a network change
 * that brings in a new parent.
 */
package com.pelrelio.familychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.familychat.service.AvatarCache;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String me;
    private String other;
    private ActivityController<MainChatActivity> controller;
    private MainChatActivity activity;
    private ViewPager pager;

    /**
     * Runs every main-looper task that is due now, so the database and UI callbacks posted by the
     * previous step finish before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the value stored at a slash path: a Map for a node with children, and null once the
     * node is gone.
     */
    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    /**
     * Each step posts its work, so idle follows every call. The callback ignores all outcomes, so
     * a failed step shows up only in later asserts.
     */
    private void signIn(String mail, String child) {
        ParentCloud.RegisterCallback done = new ParentCloud.RegisterCallback() {
            public void onRegistered() {}
            public void onCodeTaken() {}
            public void onInvalidInput() {}
            public void onQuotaReached() {}
            public void onCodeExpired() {}
            public void onUnknownError() {}
        };
        SessionStore.deactivate();
        ParentCloud.registerUser(context, mail, "1234", child, done);
        idle();
        SessionStore.start(context, mail, DurationOptions.build(mail, "1234"));
        idle();
        ParentCloud.registerDevice(context, child, done);
        idle();
    }

    /** the app starts signed out; two parents link one child, and the second one opens the chat */
    private void open(String name) {
        SessionStore.deactivate();
        new SyncManager(context);
        // Example: "friend" gives "tchatfriend" plus 21 zeros, exactly 32 characters.
        String child = ("tchat" + name + "0000000000000000000000000000").substring(0, 32);
        signIn(name + "@example.org", child);
        // Saved now because the second sign-in replaces the session's user id.
        other = SessionStore.getUserId();
        FirebaseDatabase.getInstance().getReference().updateChildren(Map.of(DatabasePaths.settingsPath(child) + "le", true));
        signIn(name + "2@example.org", child);
        me = SessionStore.getUserId();
        // setup runs create, start and resume, so the first screen is live before idle lets its
        // loads arrive.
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
        // Page 1 holds the family list, page 2 the room and page 3 the profile, as the later steps
        // show.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Messages", toolbarText(R.id.logoTitle));
        pager.setCurrentItem(1);
        idle();
        ListView friends = activity.findViewById(R.id.listFriends);
        // Only the first parent appears, because the signed-in parent isn't listed.
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("friend@example.org", friends.getAdapter().getItem(0));
        shadowOf(friends).performItemClick(0);
        idle();
        assertEquals(2, pager.getCurrentItem());
        // Opening the room writes it on both sides, keyed by the other parent's id and named with
        // that parent's mail.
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
        // The inbox is keyed by generated ids, so with one message the first value is that
        // message. Its ro is this parent's id, the key the other side uses for this room.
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
                "mn/" + me + "/da/gr/-a0", Map.of("na", "Old", "mb", Map.of(me, true)),
                "mn/" + me + "/ms/-a1", Map.of("ro", other, "us", other, "tx", "hi", "ti", 5L),
                "my/" + other + "/na", "Ana"));
        // Besides the room with the other parent, -a0 is a room with this parent alone, and
        // my/<other>/na supplies the sender name shown later.
        idle();
        // idle runs only what is due now; this call also runs tasks posted with a delay of up to
        // 500 ms before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView groups = activity.findViewById(R.id.recycleListGroup);
        // Both rooms are listed, including the one with only this parent in it.
        assertEquals(2, groups.getAdapter().getItemCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The first fragment is the refresh listener. The spinner is turned on by hand, as a pull
        // would, and it must be off once the sync ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());

        // newIntent hands the running activity a text share. The text waits until a room is
        // picked, where it appears as the last message.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Robolectric lays nothing out on its own; measure and layout make the RecyclerView bind
        // view holders, so a position can be clicked.
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        // the first room goes away; the next layout shows the list as it is now
        FirebaseDatabase.getInstance().getReference().child("mn/" + me + "/da/gr/-a0").setValue(null);
        idle();
        // requestLayout followed by a new pass drops -a0's holder, which leaves Ana's room at
        // position 0.
        groups.requestLayout();
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        groups.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The ", " separators are removed before comparing, leaving Ana's name alone.
        assertEquals("Ana", toolbarText(R.id.logoSubTitle).replace(", ", ""));
        ListView messages = activity.findViewById(R.id.listMessages);
        assertEquals(2, messages.getAdapter().getCount());
        // The incoming message is prefixed with the name from my/<other>/na; the shared text was
        // then sent into this room.
        assertEquals("Ana: hi", messages.getAdapter().getItem(0));
        assertEquals("shared", messages.getAdapter().getItem(1));

        activity.onBackPressed();
        // Back from a room returns to page 0 without finishing the activity.
        assertEquals(0, pager.getCurrentItem());
        // with no child linked there is nothing to sync, and the spinner stops as well
        FirebaseDatabase.getInstance().getReference().child("dp/" + me + "/de").setValue(null);
        idle();
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());
        // A second back, now on page 0, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theParentRenamesThemselvesOnTheProfilePage() {
        open("name");
        shadowOf(activity).clickMenuItem(R.id.mnuProfile);
        idle();
        // The profile item moves the pager to page 3 and swaps the toolbar items: profile is
        // hidden and camera avatar is shown.
        assertEquals(3, pager.getCurrentItem());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.mnuProfile).isVisible());
        assertTrue(menu.findItem(R.id.mnuCameraAvatar).isVisible());
        RecyclerView rows = activity.findViewById(R.id.info_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Row 0 is the name row; clicking it opens an edit dialog whose positive button saves.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("Bea");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new name goes to both my/<me>/na and mn/<me>/da/na, and then to the header and the
        // row.
        assertEquals("Bea", read("my/" + me + "/na"));
        assertEquals("Bea", read("mn/" + me + "/da/na"));
        assertEquals("Bea", ((TextView) activity.findViewById(R.id.tv_username)).getText().toString());
        // A fresh layout rebinds the row, so its detail text shows the new name.
        rows.layout(0, 0, 480, 800);
        assertEquals("Bea", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_detail)).getText().toString());
    }

    @Test
    public void anAvatarFromTheCameraIsStoredLoadedAndCleared() throws Exception {
        // storage.dir is set to the temp folder that holds chat-bucket.example before the activity
        // starts; stored files are then read from inside that folder.
        File bucket = new File(Files.createTempDirectory("storage").toFile(), "chat-bucket.example");
        System.setProperty("storage.dir", bucket.getParent());
        open("avatar");
        // a test that ended while a download was queued leaves it queued: its callback never ran
        Field queue = AvatarCache.class.getDeclaredField("pendingAvatars");
        // setAccessible lets the field be read whatever its access modifier; get(null) works
        // because the field is static.
        queue.setAccessible(true);
        ((List<?>) queue.get(null)).clear();
        // A capture activity with the default category is registered, so the camera intent
        // resolves to a handler.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(activity).clickMenuItem(R.id.mnuProfile);
        idle();
        shadowOf(activity).clickMenuItem(R.id.mnuCameraAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The result carries a 256 x 128 bitmap in the "data" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888)));
        idle();
        // a landscape picture is turned upright and fitted into 128 x 128
        Bitmap stored = BitmapFactory.decodeFile(new File(bucket, "avatar/" + me + ".png").getPath());
        // Example: 256 x 128 turned upright is 128 x 256, and scaling by 128 / 256 = 0.5 gives 64
        // x 128.
        assertEquals(64, stored.getWidth());
        assertEquals(128, stored.getHeight());
        // the cache downloads it on its worker thread
        for (int i = 0; i < 50 && AvatarCache.getAvatarFile(me) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(AvatarCache.getAvatarFile(me) != null);

        shadowOf(activity).clickMenuItem(R.id.mnuClearAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing the avatar deletes the stored file.
        assertFalse(new File(bucket, "avatar/" + me + ".png").exists());

        // signing out ends the worker thread that fetched it
        List<Thread> workers = new ArrayList<>();
        // Threads are found by the name "HandlerThread" before signing out, and at least one must
        // exist.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("HandlerThread")) workers.add(thread);
        assertFalse(workers.isEmpty());
        SessionStore.deactivate();
        for (Thread worker : workers) {
            // Each thread gets up to 2 s to end after deactivate.
            worker.join(2000);
            assertFalse(worker.isAlive());
        }
    }

    @Test
    public void aNetworkChangeReconnectsTheChatAndBringsInANewFamilyMember() {
        open("net");
        pager.setCurrentItem(1);
        idle();
        ListView friends = activity.findViewById(R.id.listFriends);
        // One family member is listed before the third parent links the child.
        assertEquals(1, friends.getAdapter().getCount());
        // a third parent links the child meanwhile
        ParentCloud.registerUser(context, "net3@example.org", "1234", "tchatnet3000000000000000000000000", null);
        idle();
        // findAccount gives the new account's id from its mail.
        String third = FirebaseAuth.getInstance().findAccount("net3@example.org");
        FirebaseDatabase.getInstance().getReference().updateChildren(Map.of(
                DatabasePaths.settingsPath("tchatnet0000000000000000000000000".substring(0, 32)) + "pa/" + third, 0L));
        idle();
        // The connectivity broadcast alone makes the chat reconnect and reload the family list, so
        // the third parent appears without reopening the page.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(2, friends.getAdapter().getCount());
    }
}
