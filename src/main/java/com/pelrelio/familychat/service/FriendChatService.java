package com.pelrelio.familychat.service;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.pelrelio.familychat.ChatDatabase;
import com.pelrelio.familychat.NetworkChangeReceiver;
import com.pelrelio.familychat.model.ChatGroup;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.ParentList;
import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * the chat service of the process, one while a parent is signed in; SyncManager creates it on
 * sign-in and releases it on sign-out.
 *
 * Each user's chat node mn/{uid} holds da/na (the user's chat name), da/gr/{room} = {na, mb:
 * {uid: true}} (the rooms of the user, each with the name this user sees) and ms/{pushId} = {ro,
 * us, tx, ti} (the messages not yet read into this device: room as this user sees it, sender,
 * text, time). A direct room is named by the other member's uid on each side. The service watches
 * the signed-in user's node, stores rooms and messages in ChatDatabase and takes the stored
 * messages out of the node. The family are the other parents of the linked children.
 */
public class FriendChatService implements SyncListener {
    /** held while the shared SyncManager and this service are created or looked up */
    public static final Object instanceLock = new Object();
    private static FriendChatService instance = null;
    /** the chat on screen: null none, "" the group list, else the open room */
    private static String activeChat = null;

    private Context context;
    /** the user whose node is watched, "" when none */
    private String userId = "";
    private DatabaseReference ref = null;
    private ArrayList<ChatGroup> groups = new ArrayList<>();
    /** each listener with the room it shows */
    private final WeakHashMap<ActionListener, String> listeners = new WeakHashMap<>();
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    private final ValueEventListener nodeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            try {
                readNode(dataSnapshot);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FriendChatService(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
        // the chat reconnects when the network comes back
        this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connect();
    }

    /** the running service, null when there is none */
    public static FriendChatService getInstanceQuiet(Context context) {
        return instance;
    }

    /** the running service; while signed in, brings up the shared SyncManager first if needed */
    public static FriendChatService getInstance(Context context) {
        if (instance == null && SessionStore.isActive())
            SyncManager.init(context);
        return instance;
    }

    /** throws when this service was released */
    public FriendChatService getService() {
        if (instance != this)
            throw new IllegalStateException("chat service released");
        return this;
    }

    public void release() {
        disconnect();
        ChatDataSync.syncWatchedUsers(context, new ArrayList<String>());
        ChatDataSync.removeSyncListener(this);
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
        if (instance == this)
            instance = null;
    }

    /** takes the chat's notifications off the status bar */
    public void clearNotifications() {
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** drops every chat message stored on this device */
    public static void clearAllMessages(Context context) {
        ChatDatabase.getInstance(context).clearMessages();
    }

    public static void setActiveChat(String roomId) {
        activeChat = roomId;
    }

    /** watches the signed-in user's node, again after a change of user */
    private void connect() {
        String uid = SessionStore.getUserId();
        if (uid.equals(userId) && ref != null)
            return;
        disconnect();
        userId = uid;
        groups = new ArrayList<>();
        if (uid.equals(""))
            return;
        ChatDataSync.addSyncListener(context, this);
        ref = FirebaseDatabase.getInstance().getReference().child(FirebasePaths.memberPath(uid));
        ref.addValueEventListener(nodeListener);
        loadFamily();
    }

    private void disconnect() {
        if (ref != null) {
            ref.removeEventListener(nodeListener);
            ref = null;
        }
    }

    /** watches the node again and asks again for the family, as after a network change */
    public void reconnect() {
        disconnect();
        connect();
    }

    /** asks again for the parents of each linked child, then tells the listeners */
    public void loadFamily() {
        loadFamily(new DeviceManager(context).getDevices(), 0);
    }

    private void loadFamily(final ArrayList<String> children, final int index) {
        if (index >= children.size()) {
            watchUsers();
            notifyDone();
            return;
        }
        ParentCloud.listParents(context, children.get(index), new ParentCloud.ParentListCallback() {
            @Override
            public void onParentsLoaded(ArrayList<ParentData> list) {
                loadFamily(children, index + 1);
            }

            @Override
            public void onFailure() {
                loadFamily(children, index + 1);
            }
        });
    }

    private void readNode(DataSnapshot node) {
        ChatDatabase db = ChatDatabase.getInstance(context);
        db.setDisplayName(userId, SyncRunner.readChild(node, "da/na", ""));
        ArrayList<ChatGroup> list = new ArrayList<>();
        for (DataSnapshot room : node.child("da/gr").getChildren()) {
            ChatGroup group = new ChatGroup(room.getKey(), SyncRunner.readChild(room, "na", ""));
            for (DataSnapshot member : room.child("mb").getChildren())
                group.members.add(member.getKey());
            db.setGroup(group.id, group.name, group.members);
            list.add(group);
        }
        groups = list;
        ArrayList<String> changed = new ArrayList<>();
        Map<String, Object> read = new HashMap<>();
        for (DataSnapshot message : node.child("ms").getChildren()) {
            String roomId = SyncRunner.readChild(message, "ro", "");
            db.addMessage(message.getKey(), roomId, SyncRunner.readChild(message, "us", ""),
                    SyncRunner.readChild(message, "tx", ""), SyncRunner.readChild(message, "ti", 0L));
            read.put("ms/" + message.getKey(), null);
            if (!changed.contains(roomId))
                changed.add(roomId);
        }
        // the stored messages leave the node
        if (!read.isEmpty() && ref != null)
            ref.updateChildren(read);
        watchUsers();
        for (String roomId : changed)
            notifyItem(roomId);
        notifyDone();
    }

    /** keeps the profiles of the family and of every room member current in ChatDatabase */
    private void watchUsers() {
        ArrayList<String> users = new ArrayList<>();
        for (ParentData p : getFriends())
            users.add(p.uid);
        for (ChatGroup group : groups)
            for (String member : group.members)
                if (!users.contains(member))
                    users.add(member);
        ChatDataSync.syncWatchedUsers(context, users);
    }

    /** registers the listener for the room it shows, "" for the group list */
    public void addListener(ActionListener listener, String key) {
        connect();
        synchronized (listeners) {
            listeners.put(listener, key);
        }
    }

    private ArrayList<ActionListener> listenersOf(String roomId) {
        ArrayList<ActionListener> list = new ArrayList<>();
        synchronized (listeners) {
            for (Map.Entry<ActionListener, String> e : listeners.entrySet())
                if (roomId == null || e.getValue().equals("") || e.getValue().equals(roomId))
                    list.add(e.getKey());
        }
        return list;
    }

    private void notifyItem(String roomId) {
        for (ActionListener l : listenersOf(roomId))
            l.onItem(roomId);
    }

    private void notifyDone() {
        for (ActionListener l : listenersOf(null))
            l.onDone();
    }

    /** the rooms of the signed-in user */
    public ArrayList<ChatGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /** the other parents of the linked children, each once */
    public ArrayList<ParentData> getFriends() {
        ArrayList<ParentData> friends = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        seen.add(userId);
        for (String child : new DeviceManager(context).getDevices()) {
            for (ParentData p : new ParentList(context, child).getList()) {
                if (!seen.contains(p.uid)) {
                    seen.add(p.uid);
                    friends.add(p);
                }
            }
        }
        return friends;
    }

    /**
     * the direct room with a family member; the first time it is added to both users' nodes, each
     * copy named after the other user. Returns the room's id.
     */
    public String openRoom(String friendId, String friendName) {
        connect();
        ChatDatabase db = ChatDatabase.getInstance(context);
        if (db.getGroupName(friendId).equals("")) {
            ArrayList<String> members = new ArrayList<>();
            members.add(userId);
            members.add(friendId);
            String myName = db.getUsername().equals("") ? SessionStore.getAccount() : db.getUsername();
            Map<String, Object> updates = new HashMap<>();
            updates.put(FirebasePaths.memberPath(userId) + "da/gr/" + friendId, room(friendName, members));
            updates.put(FirebasePaths.memberPath(friendId) + "da/gr/" + userId, room(myName, members));
            FirebaseDatabase.getInstance().getReference().updateChildren(updates);
            db.setGroup(friendId, friendName, members);
        }
        return friendId;
    }

    private static Map<String, Object> room(String name, ArrayList<String> members) {
        Map<String, Object> mb = new HashMap<>();
        for (String member : members)
            mb.put(member, true);
        Map<String, Object> room = new HashMap<>();
        room.put("na", name);
        room.put("mb", mb);
        return room;
    }

    /** sends the text into the room: a copy goes into the node of each member */
    public void sendMessage(String roomId, String text) {
        connect();
        ArrayList<String> members = ChatDatabase.getInstance(context).getRoomMembers(roomId);
        boolean direct = members.contains(roomId);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String key = root.push().getKey();
        Map<String, Object> updates = new HashMap<>();
        for (String member : members) {
            Map<String, Object> message = new HashMap<>();
            message.put("ro", direct && !member.equals(userId) ? userId : roomId);
            message.put("us", userId);
            message.put("tx", text);
            message.put("ti", ServerValue.TIMESTAMP);
            updates.put(FirebasePaths.memberPath(member) + "ms/" + key, message);
        }
        root.updateChildren(updates);
    }

    @Override
    public void onSyncUpdated() {
        notifyDone();
    }

    @Override
    public void onSyncFailed() {
    }
}
