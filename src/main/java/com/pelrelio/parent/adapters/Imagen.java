/*
 * Carries a named image with its path, drawable and version across Android components as a
 * Parcelable. The drawable's bitmap is written out and read back wrapped in a new BitmapDrawable.
 * In this class, instances are only created from a Parcel through CREATOR.
 */
package com.pelrelio.parent.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Imagen implements Parcelable, Serializable {
    @Expose
    private String name;

    @Expose
    private String path;

    @Expose
    private Drawable drawable;

    @Expose
    private int version;

    protected Imagen(Parcel in) {
        name = in.readString();
        path = in.readString();
        // The bitmap is read from the same slot writeToParcel writes it to, between path and
        // version.
        Bitmap bitmap = in.readParcelable(Imagen.class.getClassLoader());
        drawable = new BitmapDrawable(bitmap);
        version = in.readInt();
    }

    public static final Creator<Imagen> CREATOR = new Creator<Imagen>() {
        @Override
        public Imagen createFromParcel(Parcel in) {
            return new Imagen(in);
        }

        @Override
        public Imagen[] newArray(int size) {
            return new Imagen[size];
        }
    };

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getPath());
        // The drawable must be a BitmapDrawable, otherwise this cast throws ClassCastException.
        dest.writeParcelable(((BitmapDrawable) getDrawable()).getBitmap(), flags);
        dest.writeInt(getVersion());
    }
}
