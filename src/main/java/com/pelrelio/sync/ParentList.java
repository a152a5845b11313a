/*
 * Keeps the parents of one account as ParentData objects, cached as JSON in AppSettings under that
 * account id. The constructor loads the cached list, setList and setListFromHashMap replace its
 * contents and save them back, and the getters read it. Lookups that miss trigger
 * ParentCloud.listParents with no callback. That call rewrites the cache asynchronously through
 * setListFromHashMap on a new ParentList.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.AppSettings;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ParentList {

    private AppSettings prefs = null;
    private ArrayList<ParentData> parents;
    private Context context;
    private String accountId;

    public ParentList(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
        prefs = AppSettings.getInstance(context);
        parents = new ArrayList<>();
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            // Gson reads only fields marked @Expose; a missing or unparsable cached value yields
            // an empty list rather than an error.
            parents = builder.create().fromJson(prefs.getListaPadresHijo(accountId),
                    new TypeToken<ArrayList<ParentData>>() {
                    }.getType());
            if (parents == null) {
                parents = new ArrayList<>();
            }
        } catch (Exception e) {
            parents = new ArrayList<>();
        }
    }

    private void save() {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        String json = builder.create().toJson(parents);
        prefs.setListaPadresHijo(accountId, json);
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this object but are not saved
     * until setList or setListFromHashMap runs.
     */
    public ArrayList<ParentData> getList() {
        return parents;
    }

    public ParentData getParent() {
        return getParentByUid(SessionStore.getUserId());
    }

    /**
     * Linear scan by uid. On a miss for the signed-in user it returns a placeholder built from the
     * session with admin 0, which is not added to the list; on any other miss it returns null.
     * Both misses start a background refresh. uid must not be null when no entry matches.
     */
    public ParentData getParentByUid(String uid) {
        ParentData parent;
        Iterator<ParentData> it = parents.iterator();
        while (it.hasNext()) {
            parent = it.next();
            if (parent.uid.equals(uid)) {
                return parent;
            }
        }
        if (uid.equals(SessionStore.getUserId())) {
            parent = new ParentData();
            parent.uid = SessionStore.getUserId();
            parent.email = SessionStore.getAccount();
            parent.name = prefs.getPadreNombre();
            parent.admin = 0;
            ParentCloud.listParents(context, accountId, null);
            return parent;
        } else {
            ParentCloud.listParents(context, accountId, null);
            return null;
        }
    }

    /**
     * True when the list holds exactly one entry and the signed-in user resolves through
     * getParent, which may itself start a refresh.
     */
    public boolean isLastParent() {
        if (getParent() != null && parents.size() == 1) {
            return true;
        }
        return false;
    }

    public void setList(ArrayList<ParentData> parentList) {
        parents.clear();
        Iterator<ParentData> it = parentList.iterator();
        while (it.hasNext()) {
            parents.add(it.next());
        }
        save();
    }

    public void setListFromHashMap(ArrayList<HashMap<String, Object>> parentList) {
        parents.clear();
        Iterator<HashMap<String, Object>> it = parentList.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> parentData = it.next();
            ParentData parent = new ParentData();
            // Entries missing uid or email are skipped; a missing name becomes "" and a missing
            // admin becomes 0. Example: {uid: "a", email: "b"} gives name "" and admin 0.
            if (parentData.get("uid") != null && parentData.get("email") != null) {
                parent.uid = parentData.get("uid").toString();
                parent.name = parentData.get("name") != null ? parentData.get("name").toString() : "";
                parent.email = parentData.get("email").toString();
                parent.admin = parentData.get("admin") != null ? (Integer) parentData.get("admin") : 0;
                parents.add(parent);
            }
        }
        save();
    }
}
