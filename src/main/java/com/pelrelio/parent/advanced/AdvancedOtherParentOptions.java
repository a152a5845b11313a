/*
 * Describes a list entry with title, subtitle, description, type and count, sortable by title and
 * passable as a Parcelable. The constructor assigns these five through their setters. The Parcel
 * round trip writes and reads them in one order: title, subtitle, description, type, count.
 */
package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class AdvancedOtherParentOptions implements Comparable<AdvancedOtherParentOptions>, Parcelable {

	@Override
	public int compareTo(AdvancedOtherParentOptions other) {
		// Compares titles ignoring case, so "Zeta" comes after "alpha"; a null title on either
		// side throws.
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

	@Expose
	private String subtitle;

	@Expose
	private String description;

	public AdvancedOtherParentOptions(String title, String subtitle, String description, int type, int count, int icon) {
		setTitle(title);
		setSubtitle(subtitle);
		setDescription(description);
		setType(type);
		setCount(count);
	}

	/**
	 * Must read in exactly the order writeToParcel writes. Swapping the two reads of subtitle and
	 * description would silently exchange their values.
	 */
	protected AdvancedOtherParentOptions(Parcel in) {
		title = in.readString();
		subtitle = in.readString();
		description = in.readString();
		type = in.readInt();
		count = in.readInt();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int describeContents() {
		return 0;
	}

	public int getCount() {
		return count;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Any field added here has to be read at the same position in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle());
		dest.writeString(getSubtitle());
		dest.writeString(getDescription());
		dest.writeInt(getType());
		dest.writeInt(getCount());
	}

	/**
	 * Creator required by Parcelable.
	 */
	public static final Parcelable.Creator<AdvancedOtherParentOptions> CREATOR = new Parcelable.Creator <AdvancedOtherParentOptions>() {
		public AdvancedOtherParentOptions createFromParcel(Parcel in) {
			return new AdvancedOtherParentOptions(in);
		}
		public AdvancedOtherParentOptions[] newArray(int size) {
			return new AdvancedOtherParentOptions[size];
		}
	};
}
