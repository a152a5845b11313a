/*
 * Holds one labelled list entry with a type, a count, a mode, a selection index and an enabled
 * flag. Entries sort by label and can be passed between Android components as a Parcelable. The
 * public constructors fill every field except icon. The Parcel round trip carries only label, type
 * and count, in that fixed order.
 */
package com.pelrelio.parent.adapters;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Elementos implements Comparable<Elementos>, Parcelable {

    @Override
    public int compareTo(Elementos elementos) {
        // Orders case-insensitively by label, so "apple" sorts before "Banana"; both labels must
        // be non-null.
        return this.getLabel().compareToIgnoreCase(elementos.getLabel());
    }

    @Expose
    private String label;

    @Expose
    private int count;

    @Expose
    private Drawable icon;

    @Expose
    private int type;

    public int mode;
    public int selectedIndex;
    public boolean enabled;

    /**
     * Each public constructor starts selectedIndex at -1. When mode and enabled are not passed,
     * they default to 0 and true.
     */
    public Elementos(String label, int type, int count) {
        setLabel(label);
        setType(type);
        setCount(count);
        this.mode = 0;
        this.selectedIndex = -1;
        this.enabled = true;
    }

    public Elementos(String label, int type, int count, int mode, boolean enabled) {
        setLabel(label);
        setType(type);
        setCount(count);
        this.mode = mode;
        this.selectedIndex = -1;
        setEnabled(enabled);
    }

    public Elementos(String label, int type, int count, int mode) {
        setLabel(label);
        setType(type);
        setCount(count);
        this.mode = mode;
        this.selectedIndex = -1;
        this.setEnabled(true);
    }

    public Elementos(String label, int type, int count, boolean enabled) {
        setLabel(label);
        setType(type);
        setCount(count);
        this.mode = 0;
        this.selectedIndex = -1;
        this.enabled = enabled;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Mode, selectedIndex and enabled are not
     * carried, so they come back as 0, 0 and false.
     */
    protected Elementos(Parcel in) {
        label = in.readString();
        type = in.readInt();
        count = in.readInt();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return count;
    }

    public Drawable getIcon() { return icon; }

    public boolean isEnabled() {
        return enabled;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getLabel());
        dest.writeInt(getType());
        dest.writeInt(getCount());
    }

    /**
     * Creator that Parcelable requires to rebuild single entries and arrays of them.
     */
    public static final Parcelable.Creator<Elementos> CREATOR = new Parcelable.Creator <Elementos>() {
        public Elementos createFromParcel(Parcel in) {
            return new Elementos(in);
        }
        public Elementos[] newArray(int size) {
            return new Elementos[size];
        }
    };
}
