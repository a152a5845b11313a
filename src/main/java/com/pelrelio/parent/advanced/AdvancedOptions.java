/*
 * Describes one entry of the advanced settings list. Each entry has a title used for display and
 * sorting, a type, a count, and a mode that the settings screen switches on when the entry is
 * tapped. Parceling carries title, type and count only.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class AdvancedOptions implements Comparable<AdvancedOptions>, Parcelable {

	@Override
	public int compareTo(AdvancedOptions other) {
		// Case-insensitive title order, e.g. "alpha" before "Beta"; both titles must be non-null.
		return this.getTitle().compareToIgnoreCase(other.getTitle());
	}

	@Expose
	private String title;

	@Expose
	private int count;

	@Expose
	private Drawable icon;

	@Expose
	private int type;

	public int mode;

	public AdvancedOptions(String title, int type, int count, int mode) {
		setTitle(title);
		setType(type);
		setCount(count);
		this.mode = mode;
	}

	/**
	 * Reads in writeToParcel order; mode is not parceled and comes back as 0.
	 */
	protected AdvancedOptions(Parcel in) {
		title = in.readString();
		type = in.readInt();
		count = in.readInt();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public Drawable getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
		dest.writeInt(getType());
		dest.writeInt(getCount());
	}

	/**
	 * Creator that Parcelable requires to rebuild entries and arrays of them.
	 */
	public static final Parcelable.Creator<AdvancedOptions> CREATOR = new Parcelable.Creator <AdvancedOptions>() {
		public AdvancedOptions createFromParcel(Parcel in) {
			return new AdvancedOptions(in);
		}
		public AdvancedOptions[] newArray(int size) {
			return new AdvancedOptions[size];
		}
	};
}
