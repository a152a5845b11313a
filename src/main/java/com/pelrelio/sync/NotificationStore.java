package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.ToolbarHelper;

import java.util.ArrayList;

/**
 * the activity feed of one child, as ActivitySync last read it, kept in AppSettings; showLatest
 * shows the newest entry of another parent that was not shown yet
 */
public class NotificationStore {
    /** entries older than this are expired, and ActivitySync deletes them */
    public static final long MAX_AGE = 24 * 60 * 60 * 1000L;

    private AppSettings settings;
    private String childId;
    private ArrayList<Entry> entries;

    static class Entry {
        String key;
        long time;
        int action;
        String publisher;
        String message;
    }

    public NotificationStore(Context context, String childId) {
        this.settings = AppSettings.getInstance(context);
        this.childId = childId;
        try {
            entries = new Gson().fromJson(settings.getHijoNotif(childId), new TypeToken<ArrayList<Entry>>() {}.getType());
        } catch (Exception e) {
        }
        if (entries == null)
            entries = new ArrayList<Entry>();
    }

    public static boolean isExpired(long timeMs) {
        return System.currentTimeMillis() - timeMs > MAX_AGE;
    }

    /** starts a new load: the entries of the last one are dropped */
    public void open() {
        entries.clear();
        save();
    }

    public void add(String key, long timeMs, int action, String publisher, String message) {
        Entry entry = new Entry();
        entry.key = key;
        entry.time = timeMs;
        entry.action = action;
        entry.publisher = publisher;
        entry.message = message;
        entries.add(entry);
        save();
    }

    public void showLatest(Activity activity) {
        Entry latest = null;
        for (Entry entry : entries) {
            if (entry.time > settings.getHijoNotifUltima(childId) && !entry.publisher.equals(SessionStore.getUserId())
                    && (latest == null || entry.time > latest.time))
                latest = entry;
        }
        if (latest == null)
            return;
        settings.setHijoNotifUltima(childId, latest.time);
        ToolbarHelper.showSnackbar(activity, text(activity, latest));
    }

    /** who changed what: the publisher's name from the parent list, then the action */
    private String text(Context context, Entry entry) {
        ParentData parent = null;
        for (ParentData p : new ParentList(context, childId).getList())
            if (entry.publisher.equals(p.uid))
                parent = p;
        String who = parent != null ? parent.name : context.getString(R.string.notif_otherparent);
        String what;
        if (entry.action == 7)
            what = context.getString(R.string.notif_sos);
        else if (entry.action == 8)
            what = context.getString(R.string.notif_schedule);
        else
            what = context.getString(R.string.notif_settings);
        return who + " " + what + (entry.message.equals("") ? "" : ": " + entry.message);
    }

    private void save() {
        settings.setHijoNotif(childId, new Gson().toJson(entries));
    }
}
