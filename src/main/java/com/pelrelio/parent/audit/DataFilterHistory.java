/*
 * Holds one history entry: filter type, url, valbloq, start and end timestamps as UTC strings in
 * yyyyMMddHHmmss form, ip, a duration in seconds, and logo and action codes. Every field is marked
 * @Expose for Gson. Parcelable support writes an entry to a Parcel, and the parcel constructor
 * reads the fields back in the order writeToParcel writes them. Ordering and the relative start
 * text both use the start timestamp, falling back to the end one when start is empty.
 */
package com.pelrelio.parent.audit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataFilterHistory implements Comparable<DataFilterHistory>, Parcelable {

    @Expose
    private int tipoFiltro;
    @Expose
    private String url;
    @Expose
    private String valbloq;
    @Expose
    private String fechaInicio;
    @Expose
    private String fechaFin;
    @Expose
    private String ip;
    @Expose
    private long duracion;
    @Expose
    private int imgLogo;
    @Expose
    private int accion;


    /**
     * The duration argument is an int, widened into the long field.
     */
    public DataFilterHistory(int tipoFiltro, String url, String valbloq, String fechaInicio, String fechaFin, String ip, int duracion, int imgLogo,int accion) {

        this.setTipoFiltro(tipoFiltro);
        this.setUrl(url);
        this.setValbloq(valbloq);
        this.setFechaInicio(fechaInicio);
        this.setFechaFin(fechaFin);
        this.setIp(ip);
        this.setDuracion(duracion);
        this.setImgLogo(imgLogo);
        this.setAccion(accion);

    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field.
     */
    protected DataFilterHistory(Parcel in) {
        tipoFiltro = in.readInt();
        url = in.readString();
        valbloq = in.readString();
        fechaInicio = in.readString();
        fechaFin = in.readString();
        ip = in.readString();
        duracion = in.readLong();
        imgLogo = in.readInt();
        accion = in.readInt();
    }

    // Duration in seconds is derived from the start and end dates
    public DataFilterHistory(String fechaInicio, String fechaFin, String url){

        // Entries built from timestamps take filter type 0, empty valbloq and ip, logo 0 and
        // action 2.
        this.setTipoFiltro(0);
        this.setUrl(url);
        this.setValbloq("");
        this.setFechaInicio(fechaInicio);

        this.setFechaFin(fechaFin);
        this.setIp("");

        Date start = parseDate(fechaInicio);
        Date end = parseDate(fechaFin);

        // An unparseable start or end leaves the duration at 0. Example: ends 90 s apart give 90000
        // ms, stored as 90.
        long elapsed =  0;
        if (start != null && end != null)
            elapsed = (end.getTime() - start.getTime());

        this.setDuracion((int)(elapsed/1000));

        this.setImgLogo(0);
        this.setAccion(2);

    }

    public static final Parcelable.Creator<DataFilterHistory> CREATOR = new Parcelable.Creator<DataFilterHistory>() {
        @Override
        public DataFilterHistory createFromParcel(Parcel in) {
            return new DataFilterHistory(in);
        }

        @Override
        public DataFilterHistory[] newArray(int size) {
            return new DataFilterHistory[size];
        }
    };

    public int getTipoFiltro() {
        return tipoFiltro;
    }

    public void setTipoFiltro(int tipoFiltro) {
        this.tipoFiltro = tipoFiltro;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getValbloq() {
        return valbloq;
    }

    public void setValbloq(String valbloq) {
        this.valbloq = valbloq;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getDuracion() {
        return duracion;
    }

    public void setDuracion(long duracion) {
        this.duracion = duracion;
    }

    public int getImgLogo() {
        return imgLogo;
    }

    public void setImgLogo(int imgLogo) {
        this.imgLogo = imgLogo;
    }

    public int getAccion() {
        return accion;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }


    /**
     * Uses a new formatter on each call, set to UTC, so the same string always gives the same
     * instant whatever the device's time zone. Text that does not match the pattern yields null.
     */
    private Date parseDate (String date) {

        String DATE_FORMAT = "yyyyMMddHHmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date newDate = new Date();

        try {
            newDate = formatter.parse(date);
        } catch (ParseException e) {
            return null ;
        }

        return newDate ;

    }

    /**
     * Compares timestamp strings as text, which matches time order because the fixed-width
     * yyyyMMddHHmmss form puts the largest unit first; on either side, an empty start is replaced
     * by the end.
     */
    public int compareTo(DataFilterHistory another) {

        String a = fechaInicio.equals("") ? fechaFin : fechaInicio ;
        String b = another.fechaInicio.equals("") ? another.fechaFin : another.fechaInicio ;

        return a.compareTo(b);

    }

    /**
     * Returns the end timestamp string unformatted.
     */
    public String getDateAsString () {

        return getFechaFin();

    }

    /**
     * Splits the stored seconds into hours, minutes and seconds and drops leading zero units: 3725
     * gives "1 h 2 min 5 s", 75 gives "1 min 15 s", and 0 takes the else branch and gives "0 s".
     */
    public String getShowDuration () {

        String str = "" ;

        if (duracion != 0) {

            int seconds = (int) duracion % 60 ;
            int minutes = (int) duracion / 60 ;
            int hours = minutes / 60 ;

            // Hours are taken from the full minute count before it is reduced, so 3725 s is 62
            // minutes, giving 1 hour and then 2 minutes.
            minutes = minutes % 60 ;

            if (hours > 0)
                str = String.format("%s h %s min %s s", hours, minutes, seconds);
            else if (minutes > 0)
                str = String.format("%s min %s s", minutes, seconds);
            else
                str = String.format("%s s", seconds);

        } else
            str = String.format("%s s", duracion);

        return str ;

    }

    /**
     * Relative text such as "5 minutes ago", at minute resolution, measured from start or from end
     * when start is empty. A date that does not parse is shown as it is.
     */
    public String getShowStartDate (Context context) {

        String date = fechaInicio.equals("") ? fechaFin : fechaInicio ;
        if (parseDate(date) == null) return date ;
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString (parseDate(date).getTime(),
                                                                        System.currentTimeMillis(),
                                                                        DateUtils.MINUTE_IN_MILLIS);
        return relativeTime.toString();

    }


    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same field order as the parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getTipoFiltro());
        dest.writeString(getUrl());
        dest.writeString(getValbloq());
        dest.writeString(getFechaInicio());
        dest.writeString(getFechaFin());
        dest.writeString(getIp());
        dest.writeLong(getDuracion());
        dest.writeInt(getImgLogo());
        dest.writeInt(getAccion());
    }
}
