/*
 * Holds one call-log entry as name, number, date and time text, call type, duration, a logo int
 * and an action int, and passes it between components as a Parcelable. Date and time are text in
 * dd-MM-yyyy and HH:mm:ss form; compareTo and getDateAsString both turn them into a fixed-width
 * yyyyMMddHHmmss key so entries order by time. Every field carries @Expose, so a Gson instance set
 * to honour that annotation serializes all of them.
 */
package com.pelrelio.parent.calls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCall implements Parcelable, Comparable<DataCall> {

    @Expose
    private String name;

    @Expose
    private String number;

    @Expose
    private String date;

    @Expose
    private String time;

    @Expose
    private int callType;

    @Expose
    private String duration;

    @Expose
    private int logoImage;

    @Expose
    private int action;

    public DataCall(String name, String number, String date, String time, int callType, String duration, int logoImage, int action){
        this.setNombre(name);
        this.setNumero(number);
        this.setFecha(date);
        this.setHora(time);
        this.setTipoLlam(callType);
        this.setDuracion(duration);
        this.setImgLogo(logoImage);
        this.setAccion(action);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, strings and ints interleaved;
     * changing one side without the other shifts every later field.
     */
    protected DataCall(Parcel in) {
        this.name = in.readString();
        this.number = in.readString();
        this.date = in.readString();
        this.time = in.readString();
        this.callType = in.readInt();
        this.duration = in.readString();
        this.logoImage = in.readInt();
        this.action = in.readInt();
    }

    /**
     * Static CREATOR that the Parcelable contract requires to rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<DataCall> CREATOR = new Creator<DataCall>() {
        @Override
        public DataCall createFromParcel(Parcel in) {
            return new DataCall(in);
        }

        @Override
        public DataCall[] newArray(int size) {
            return new DataCall[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getNombre());
        dest.writeString(this.getNumero());
        dest.writeString(this.getFecha());
        dest.writeString(this.getHora());
        dest.writeInt(this.getTipoLlam());
        dest.writeString(this.getDuracion());
        dest.writeInt(this.getImgLogo());
        dest.writeInt(this.getAccion());
    }

    public String getNombre() {
        return name;
    }

    public void setNombre(String name) {
        this.name = name;
    }

    public String getNumero() {
        return number;
    }

    public void setNumero(String number) {
        this.number = number;
    }

    public String getFecha() {
        return date;
    }

    public void setFecha(String date) {
        this.date = date;
    }

    public String getHora() {
        return time;
    }

    public void setHora(String time) {
        this.time = time;
    }

    public int getTipoLlam() {
        return callType;
    }

    public void setTipoLlam(int callType) {
        this.callType = callType;
    }

    public String getDuracion() {
        return duration;
    }

    public void setDuracion(String duration) {
        this.duration = duration;
    }

    public int getImgLogo() {
        return logoImage;
    }

    public void setImgLogo(int logoImage) {
        this.logoImage = logoImage;
    }

    public int getAccion() {
        return action;
    }

    public void setAccion(int action) {
        this.action = action;
    }

    /**
     * Parses both sides with the pattern dd-MM-yyyy - HH:mm:ss and reformats them as
     * yyyyMMddHHmmss, so a plain string comparison gives time order: date DD-MM-YYYY with time
     * hh:mm:ss becomes key YYYYMMDDhhmmss. A side that fails to parse keeps the current time from
     * new Date() and sorts as now; a null date or time becomes the text "null" and takes that same
     * path.
     */
    @Override
    public int compareTo(DataCall other) {
        String thisDateTime = this.getFecha() + " - " + this.getHora();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        Date thisDate = new Date();
        try {
            thisDate = formatter.parse(thisDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String thisKey = new SimpleDateFormat("yyyyMMddHHmmss").format(thisDate);
        String otherDateTime = other.getFecha() + " - " + other.getHora();
        Date otherDate = new Date();
        try {
            otherDate = formatter.parse(otherDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String otherKey = new SimpleDateFormat("yyyyMMddHHmmss").format(otherDate);
        return thisKey.compareTo(otherKey);
    }

    /**
     * Builds the same key as compareTo by slicing the text without parsing: date characters 6-9,
     * 3-4 and 0-1, then time characters 0-1, 3-4 and 6-7. Needs a date of at least 10 and a time
     * of at least 8 characters, otherwise substring throws; a null date or time throws
     * NullPointerException.
     */
    public String getDateAsString() {
        return String.format("%s%s%s%s%s%s", getFecha().substring(6, 10), getFecha().substring(3, 5), getFecha().substring(0, 2), getHora().substring(0, 2), getHora().substring(3, 5), getHora().substring(6, 8));
    }

}
