/*
 * Carries one map record two ways. Gson reads and writes its fields as JSON. Parcelable carries it
 * between activities in an Intent. writeToParcel and the Parcel constructor must handle all eight
 * fields in the same order and with the same types, or every later field is read wrongly. CREATOR
 * rebuilds instances through that constructor. id, state and action have no getters and are set
 * only by the constructors.
 */
package com.pelrelio.parent.geo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A point on the map with a radius: a safe zone of the child (description = its name, radius in
 * metres) or a position its device reported (date = when).
 */
public class GeoItem implements Parcelable {

    @Expose
    private String id;

    @Expose
    private String date;

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    @Expose
    private String description;

    @Expose
    private String state;

    @Expose
    private double radius;

    @Expose
    private int action;

    public GeoItem(String id, String date, double latitude, double longitude, String description, String state, double radius, int action) {
        this.id = id;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.state = state;
        this.radius = radius;
        this.action = action;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected GeoItem(Parcel in) {
        id = in.readString();
        date = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        description = in.readString();
        state = in.readString();
        radius = in.readDouble();
        action = in.readInt();
    }

    /**
     * Android finds this public static field by its name when it reads a GeoItem out of a Parcel.
     */
    public static final Creator<GeoItem> CREATOR = new Creator<GeoItem>() {
        @Override
        public GeoItem createFromParcel(Parcel in) {
            return new GeoItem(in);
        }

        @Override
        public GeoItem[] newArray(int size) {
            return new GeoItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(date);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(description);
        dest.writeString(state);
        dest.writeDouble(radius);
        dest.writeInt(action);
    }

    public String getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public double getRadius() {
        return radius;
    }
}
