/*
 * Holds one main menu entry's title, description, icon resource, extra value and target id;
 * entries can pass through a Parcel and sort by title. The parceled fields go out and come back in
 * the same order (title, description, iconResId, extra), so a change on one side needs the same
 * change on the other.
 */
package com.pelrelio.parent;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A main menu entry, ordered by title ignoring case. Only title, description, iconResId and extra
 * cross a Parcel; icon and targetId do not, so a rebuilt copy has a null icon and targetId 0.
 */
public class MainOption implements Comparable<MainOption>, Parcelable {

    @Expose
    private String title;

    @Expose
    private String description;

    @Expose
    private Drawable icon;

    @Expose
    private int iconResId;

    @Expose
    private int extra;

    /**
     * Main2Activity switches on this value to decide which screen a tap opens.
     */
    public int targetId;

    public static final Creator<MainOption> CREATOR = new Creator<MainOption>() {
        @Override
        public MainOption createFromParcel(Parcel in) {
            return new MainOption(in);
        }

        @Override
        public MainOption[] newArray(int size) {
            return new MainOption[size];
        }
    };

    public MainOption(String name, String desc, int icon, int badge, int targetId) {
        setTitle(name);
        setDescription(desc);
        setIconResId(icon);
        setExtra(badge);
        this.targetId = targetId;
    }

    /**
     * Must read the fields in exactly the order that writeToParcel writes them.
     */
    protected MainOption(Parcel in) {
        title = in.readString();
        description = in.readString();
        iconResId = in.readInt();
        extra = in.readInt();
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int compareTo(MainOption other) {
        // A null title on either side throws here, and titles that differ only in case compare as
        // equal.
        return this.getTitle().compareToIgnoreCase(other.getTitle());
    }

    @Override
    public int describeContents() {
        // 0 means the parceled content holds no file descriptors.
        return 0;
    }

    public int getExtra() {
        return extra;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeInt(getIconResId());
        dest.writeInt(getExtra());
    }
}
