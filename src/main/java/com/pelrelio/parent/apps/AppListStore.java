/*
 * Loads one device's app list from AppSettings as Gson JSON, lets callers look items up and add or
 * update them by package name, and writes the sorted list back. Package names are matched ignoring
 * case after underscores in the argument become dots, so callers may pass underscores in place of
 * dots. Only @Expose fields are read and written, so retained and dirty are false on every loaded
 * item. serialize builds a separate compact string of the listed packages and their restriction
 * flags.
 */
package com.pelrelio.parent.apps;

import android.content.Context;

import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.calls.DataCall;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AppListStore {

    private ArrayList<AppItem> items = new ArrayList<>();
    private ArrayList<AppItem> removedItems = new ArrayList<>();
    private Context context = null;


    /**
     * A parse failure or a null result, as Gson gives for a missing or empty string, leaves an
     * empty list instead of throwing.
     */
    public AppListStore(Context context, String android_id) {

        try {
            this.context = context;
            AppSettings appSettings = AppSettings.getInstance(context);
            String lista = appSettings.getArrayTodasApps(android_id);
            GsonBuilder gson = new GsonBuilder();
            TypeToken<ArrayList<AppItem>> token = new TypeToken<ArrayList<AppItem>>() {
            };
            gson.excludeFieldsWithoutExposeAnnotation();
            items = gson.create().fromJson(lista, token.getType());
            if (items == null) {
                items = new ArrayList<>();
            }
        } catch (Exception e) {
            items = new ArrayList<>();
        }
    }

    /**
     * Case-insensitive match against DurationOptions.listedPackages.
     */
    public static boolean isListed(AppItem item) {
        for (int i = 0; i < DurationOptions.listedPackages.length; i++) {
            if (item.getPackageName().equalsIgnoreCase(DurationOptions.listedPackages[i])) return true;
        }
        return false;
    }

    /**
     * For example "com_example_app" becomes "com.example.app"; dotted names pass through
     * unchanged.
     */
    public static String toDottedName(String packageName) {
        return packageName.replace("_", ".");
    }

    /**
     * Returns the live item, not a copy, so edits to it are included by the next save; null when
     * no package matches.
     */
    public AppItem findByPackage(String pkg) {
        pkg = toDottedName(pkg);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPackageName().equalsIgnoreCase(pkg)) {
                return items.get(i);
            }
        }
        return null;
    }

    public void clear() {
        items.clear();
        removedItems.clear();
    }

    /**
     * Sorts the list in place by name before encoding, so the stored JSON is in name order; the
     * stored value is blanked first and then set, and any exception ends the save without reaching
     * the caller.
     */
    public void save(Context context, String android_id) {
        try {
            AppSettings appSettings = AppSettings.getInstance(context);
            Collections.sort(items);
            GsonBuilder gson = new GsonBuilder();
            gson.excludeFieldsWithoutExposeAnnotation();
            String lista = gson.create().toJson(items);
            appSettings.setArrayTodasApps(android_id, "");
            appSettings.setArrayTodasApps(android_id, lista);
            appSettings.setInicioTodasApps(7);
            ArrayList<DataCall> blankCalls = new ArrayList<>();
            blankCalls.add(new DataCall("", "", "", "", 0, "", 0, 2));

            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
            appSettings.updateAdapter(blankCalls);
        } catch (Exception e) {
        }
    }

    /**
     * An unknown package is appended with order 0, selection state 6 and selected true, and its
     * restriction and modes are parsed from text; a known one is passed to updateFields. Returns
     * true when an item was added or changed, and nothing is stored until save is called.
     */
    public boolean addOrUpdate(String packageName, String name, String restriction, String modes, boolean visible) {
        int index = indexOfPackage(packageName);
        if (index < 0) {
            items.add(new AppItem(name, packageName, 0, 6, restriction, modes, true, visible));
            return true;
        } else {
            return items.get(index).updateFields(packageName, name, restriction, modes, visible);
        }
    }

    /**
     * Same matching rule as findByPackage, returning the position or -1.
     */
    public int indexOfPackage(String packageName) {
        packageName = toDottedName(packageName);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPackageName().equalsIgnoreCase(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The returned list is new but holds the same item objects as the store.
     */
    public ArrayList<AppItem> getVisibleItems() {
        ArrayList<AppItem> result = new ArrayList<>();
        for (AppItem item : items) {
            if (!DurationOptions.isHiddenPackage(item.getPackageName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Joins "package=flag" pairs with ";" for listed packages only, in list order, e.g.
     * "a.b=1;c.d=0"; no listed package, or any exception, gives "".
     */
    public String serialize() {
        try {
            String valores = "";
            Iterator<AppItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                AppItem item = iterator.next();
                if (AppListStore.isListed(item)) {
                    if (!valores.equals("")) {
                        valores = valores + ";";
                    }
                    valores = valores + item.getPackageName() + "=" + (item.hasRestriction() ? "1" : "0");
                }
            }
            return valores;
        } catch (Exception e) {
            return "";
        }
    }

    public Context getContext() {
        return context;
    }
}
