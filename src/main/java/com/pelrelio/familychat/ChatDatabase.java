/*
 * Keeps the chat's users, rooms, room members and messages in one SQLite file, behind one shared
 * helper. Every user setter runs the same insert-then-update step, so any field can be written
 * before the user is known, and the single-value reads turn a missing row into "". setGroup
 * replaces a room's name and members in one transaction, and messages are keyed by their id, so a
 * repeated delivery is kept once.
 */
package com.pelrelio.familychat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrelio.sync.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's store on this device: the users the chat knows (name, key index, chat blocked,
 * online status), the rooms with their names and members, and the messages of each room.
 * ChatDataSync and FriendChatService fill it from the database; the chat screens read it.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private static ChatDatabase instance = null;
    private final Context appContext;

    /** one message of a room */
    public static class Message {
        public String sender;
        public String text;
        public long time;
    }

    private ChatDatabase(Context context) {
        super(context, "chat.db", null, 1);
        appContext = context;
    }

    /**
     * Synchronized so that concurrent first calls build a single helper, which is always made on
     * the application context.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new ChatDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every user column but id has a default, so a row inserted with only its id reads as name
        // "", key index 0, not blocked and online 0.
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT NOT NULL DEFAULT '', keyindex INTEGER NOT NULL DEFAULT 0, "
                + "blocked INTEGER NOT NULL DEFAULT 0, online INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE rooms (id TEXT PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE members (room TEXT NOT NULL, user TEXT NOT NULL, PRIMARY KEY (room, user))");
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, room TEXT NOT NULL, sender TEXT NOT NULL, body TEXT NOT NULL, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** sets one field of the user, adding the user first when unknown */
    private void setUserField(String userId, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues id = new ContentValues();
        id.put("id", userId);
        // Ignored for a known id, so the row keeps its other fields, and the update then sets only
        // the given field. Example: setKeyIndex("u1", 3) on an empty table leaves u1 with name ""
        // and keyindex 3.
        db.insertWithOnConflict("users", null, id, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("users", values, "id = ?", new String[]{userId});
    }

    public void setDisplayName(String userId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        setUserField(userId, values);
    }

    public void setKeyIndex(String userId, int keyIndex) {
        ContentValues values = new ContentValues();
        values.put("keyindex", keyIndex);
        setUserField(userId, values);
    }

    public void setChatBlocked(String userId, boolean blocked) {
        ContentValues values = new ContentValues();
        values.put("blocked", blocked ? 1 : 0);
        setUserField(userId, values);
    }

    public void setOnlineStatus(String userId, long online) {
        ContentValues values = new ContentValues();
        values.put("online", online);
        setUserField(userId, values);
    }

    /** the first column of the first row, "" when there is none */
    private String text(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // No row gives ""; otherwise the value of the first row is returned.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** the user's display name, "" when unknown */
    public String getUserName(String userId) {
        return text("SELECT name FROM users WHERE id = ?", userId);
    }

    /** the signed-in user's own chat name */
    public String getUsername() {
        // Follows the session's current user, so it is "" until setDisplayName has stored that
        // user's name.
        return getUserName(SessionStore.getUserId());
    }

    /** stores the room's name and replaces its members */
    public void setGroup(String roomId, String name, List<String> members) {
        SQLiteDatabase db = getWritableDatabase();
        // A failure before setTransactionSuccessful rolls back both the room row and the member
        // changes.
        db.beginTransaction();
        try {
            ContentValues room = new ContentValues();
            room.put("id", roomId);
            room.put("name", name);
            db.insertWithOnConflict("rooms", null, room, SQLiteDatabase.CONFLICT_REPLACE);
            // Old members are dropped first, so anyone missing from the new list is removed; an
            // empty list leaves the room with no members.
            db.delete("members", "room = ?", new String[]{roomId});
            for (String user : members) {
                ContentValues member = new ContentValues();
                member.put("room", roomId);
                member.put("user", user);
                // insert returns -1 instead of throwing on a key conflict, so a user listed twice
                // is stored once.
                db.insert("members", null, member);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** the room's name, "" when the room is unknown */
    public String getGroupName(String roomId) {
        return text("SELECT name FROM rooms WHERE id = ?", roomId);
    }

    public ArrayList<String> getRoomMembers(String roomId) {
        ArrayList<String> members = new ArrayList<>();
        // Sorted by user id, so the order does not depend on the order in which setGroup inserted
        // the members.
        Cursor c = getReadableDatabase().rawQuery("SELECT user FROM members WHERE room = ? ORDER BY user", new String[]{roomId});
        while (c.moveToNext()) members.add(c.getString(0));
        c.close();
        return members;
    }

    /** a message seen again is stored once */
    public void addMessage(String id, String roomId, String sender, String text, long time) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("room", roomId);
        values.put("sender", sender);
        values.put("body", text);
        values.put("time", time);
        // A known id is ignored, so a message read again keeps its first stored copy.
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** the room's messages, oldest first */
    public ArrayList<Message> getMessages(String roomId) {
        ArrayList<Message> messages = new ArrayList<>();
        // Equal times fall back to id order, so repeated reads give the same order.
        Cursor c = getReadableDatabase().rawQuery("SELECT sender, body, time FROM messages WHERE room = ? ORDER BY time, id", new String[]{roomId});
        while (c.moveToNext()) {
            Message m = new Message();
            m.sender = c.getString(0);
            m.text = c.getString(1);
            m.time = c.getLong(2);
            messages.add(m);
        }
        c.close();
        return messages;
    }

    public void clearMessages() {
        // Empties the messages of every room; users, rooms and members stay.
        getWritableDatabase().delete("messages", null, null);
    }
}
