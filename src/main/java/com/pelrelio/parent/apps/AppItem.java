/*
 * Holds one app's entry for a device (name, package, order, a selection state, a restriction value
 * and a list of integer modes) and converts it between three forms. The forms are Gson JSON of the
 * @Expose fields, an Android Parcel, and the comma-joined mode string used for input and
 * comparison. retained and dirty are not marked @Expose and are not written to the Parcel, so they
 * start false whenever an item is rebuilt, and callers set them while merging lists. updateFields,
 * isDifferentFrom and copyFrom compare or copy an item against fresh values, and compareTo orders
 * items by name ignoring case.
 */
package com.pelrelio.parent.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AppItem implements Comparable<AppItem>, Parcelable {

    /**
     * Parcelable factory; it delegates to the Parcel constructor, which must read fields in
     * exactly the order writeToParcel writes them.
     */
    public static final Creator<AppItem> CREATOR = new Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel in) {
            return new AppItem(in);
        }

        @Override
        public AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    };
    @Expose
    private String name;
    @Expose
    private String packageName;
    @Expose
    private int selectionState;
    @Expose
    private int order;
    @Expose
    private int restriction;
    @Expose
    private int[] modes;
    @Expose
    private boolean selected;
    @Expose
    private boolean hidden;
    /**
     * Not persisted; set during a list merge to mark items still found in storage, so the unmarked
     * ones can be dropped.
     */
    private boolean retained;
    /**
     * Not persisted; set when the item's grid cell needs redrawing, such as after a tap, a merged
     * change or an icon update.
     */
    private boolean dirty;


    /**
     * The mode count is read before the modes so the array can be sized first, because
     * readIntArray needs the array length to match what was written; selected and hidden arrive as
     * one byte each, nonzero meaning true.
     */
    protected AppItem(Parcel in) {
        name = in.readString();
        packageName = in.readString();
        order = in.readInt();
        selectionState = in.readInt();
        restriction = in.readInt();
        modes = new int[in.readInt()];
        in.readIntArray(modes);
        selected = in.readByte() != 0;
        hidden = in.readByte() != 0;
        retained = false;
    }

    /**
     * Goes through the setters so the modes array is copied rather than shared with the caller;
     * the last flag is stored into hidden, and retained and dirty start false.
     */
    public AppItem(String name, String packageName, int order, int selectionState, int restriction, int[] modes, boolean selected, boolean visible) {
        setName(name);
        setPackageName(packageName);
        setOrder(order);
        setSelectionState(selectionState);
        setRestriction(restriction);
        setModes(modes);
        setSelected(selected);
        setHidden(visible);
        retained = false;
        dirty = false;
    }


    /**
     * Text variant: restriction must parse as an int, and modes is a comma list, so "3, 5,"
     * becomes {3, 5}; a non-numeric value throws NumberFormatException.
     */
    public AppItem(String name, String packageName, int order, int selectionState, String restriction, String modes, boolean selected, boolean visible) {
        setName(name);
        setPackageName(packageName);
        setOrder(order);
        setSelectionState(selectionState);
        setRestriction(Integer.parseInt(restriction));
        setModesFromString(modes);
        setSelected(selected);
        setHidden(visible);
        retained = false;
        dirty = false;
    }

    public void setSelectionState(int state) {
        selectionState = state;
    }


    /**
     * Copies just the fields isDifferentFrom compares, leaving selected, hidden, retained and
     * dirty untouched; modes are round-tripped through the string form, which yields a fresh
     * array.
     */
    public void copyFrom(AppItem other) {
        this.name = other.name;
        this.packageName = other.packageName;
        this.order = other.order;
        this.selectionState = other.selectionState;
        this.restriction = other.restriction;
        setModesFromString(other.getModesString());
    }

    /**
     * Pieces are trimmed and empty ones skipped, so "" or ",," give an empty array and " 4 ,7"
     * gives {4, 7}; a non-numeric piece throws before modes is replaced, and a null string throws.
     */
    public void setModesFromString(String str) {
        ArrayList<String> list = new ArrayList<>();
        for (String item : str.split(",")) {
            item = item.trim();
            if (!item.equals("")) list.add(item);
        }
        int[] modes = new int[list.size()];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = Integer.parseInt(list.get(i));
        }
        setModes(modes);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * Stores a copy so later writes to the caller's array do not reach this item; a null array
     * throws.
     */
    public void setModes(int[] modes) {
        this.modes = new int[modes.length];
        for (int i = 0; i < modes.length; i++) {
            this.modes[i] = modes[i];
        }
    }


    /**
     * Overwrites each field that differs and returns whether any did; the package is compared
     * ignoring case and the name exactly, while order and selection state are never touched, and
     * any change also sets selected to true.
     */
    public boolean updateFields(String packageName, String name, String restriction, String modes, boolean visible) {
        boolean changed = false;
        if (!this.packageName.equalsIgnoreCase(packageName)) {
            this.packageName = packageName;
            changed = true;
        }
        if (!this.name.equals(name)) {
            this.name = name;
            changed = true;
        }
        int newRestriction = Integer.parseInt(restriction);
        if (newRestriction != this.restriction) {
            this.restriction = newRestriction;
            changed = true;
        }
        // Compared as text against getModesString, so "3,5" matches stored {3, 5} but "3, 5"
        // counts as a change and is then normalised by the reparse.
        if (!modes.equals(getModesString())) {
            setModesFromString(modes);
            changed = true;
        }
        if (this.hidden != visible) {
            this.hidden = visible;
            changed = true;
        }
        if (changed) this.selected = true;
        return changed;
    }

    /**
     * Case-insensitive name order, used by Collections.sort in the store and the tab; a null name
     * on either side throws.
     */
    @Override
    public int compareTo(AppItem another) {
        return getName().compareToIgnoreCase(another.getName());
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRestriction(int restriction) {
        this.restriction = restriction;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * True if any field that copyFrom copies differs, with names, packages and mode strings
     * compared ignoring case; selected, hidden, retained and dirty are not compared.
     */
    public boolean isDifferentFrom(AppItem item) {
        String thisModes = getModesString();
        String itemModes = item.getModesString();
        return !name.equalsIgnoreCase(item.name)
                || !packageName.equalsIgnoreCase(item.packageName)
                || order != item.order
                || selectionState != item.selectionState
                || restriction != item.restriction
                || !thisModes.equalsIgnoreCase(itemModes);
    }

    /**
     * Rebuilds through the array constructor, so the copy has its own modes array and retained and
     * dirty reset to false.
     */
    @Override
    public AppItem clone() {
        return new AppItem(name, packageName, order, selectionState, restriction, modes, selected, hidden);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public int getSelectionState() {
        return selectionState;
    }

    public int[] getModes() {
        return modes;
    }

    /**
     * Joins with commas and no spaces, e.g. {3, 5} gives "3,5" and an empty array gives "", the
     * text form that updateFields and isDifferentFrom compare.
     */
    public String getModesString() {
        String str = "";
        if (modes.length > 0) {
            str = "" + modes[0];
            for (int i = 1; i < modes.length; i++) {
                str = str + ",";
                str = str + modes[i];
            }
        }
        return str;
    }

    public boolean isDirty() {
        return dirty;
    }


    /**
     * Any nonzero value counts; serialize writes this as 1 or 0.
     */
    public boolean hasRestriction() {
        return restriction != 0;
    }


    public int getOrder() {
        return order;
    }

    public boolean isRetained() {
        return retained;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The tab filters on this value, so an item with no modes matches only the filters 0 and -1.
     */
    public int getPrimaryMode() {
        if (modes.length > 0) return modes[0];
        else return 0;
    }

    public int getRestriction() {
        return restriction;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Field order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getPackageName());
        dest.writeInt(getOrder());
        dest.writeInt(getSelectionState());
        dest.writeInt(getRestriction());
        dest.writeInt(getModes().length);
        dest.writeIntArray(getModes());
        dest.writeByte((byte) (isSelected() ? 1 : 0));
        dest.writeByte((byte) (isHidden() ? 1 : 0));
    }


    public boolean isHidden() {
        return hidden;
    }
}
