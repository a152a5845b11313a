/*
 * Holds one planner-slot entry: two type codes, a label, a name, start and end hours as text,
 * start and end minutes and an optional icon. Both constructors fill every field, and clone
 * rebuilds the entry through the full constructor, so all nine values are carried over.
 */
package com.pelrelio.parent.planner;

import android.graphics.drawable.Drawable;

/**
 * One entry of a planner slot: an activity (activityType 0..10), a mode (modeType 0..9) or an
 * app (both -1, label = package name). The hours are the slot's hour as text.
 */
public class PlannerData implements Cloneable {

    private int activityType;
    private int modeType;
    private String label;
    private String name;
    private String startHour;
    private String endHour;
    private int startMinute;
    private int endMinute;
    private Drawable icon;

    /**
     * Entries built this way have a null icon, so callers of getIcon must handle null.
     */
    public PlannerData(int activityType, int modeType, String label, String name, String startHour, String endHour, int startMinute, int endMinute) {
        this(activityType, modeType, label, name, startHour, endHour, startMinute, endMinute, null);
    }

    public PlannerData(int activityType, int modeType, String label, String name, String startHour, String endHour, int startMinute, int endMinute, Drawable icon) {
        this.activityType = activityType;
        this.modeType = modeType;
        this.label = label;
        this.name = name;
        this.startHour = startHour;
        this.endHour = endHour;
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.icon = icon;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getModeType() {
        return modeType;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getStartHour() {
        return startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Goes through the constructor instead of super.clone(), so no CloneNotSupportedException is
     * thrown. The copy shares the same Drawable object, so a change to that icon's state shows in
     * both entries.
     */
    @Override
    public PlannerData clone() {
        return new PlannerData(activityType, modeType, label, name, startHour, endHour, startMinute, endMinute, icon);
    }
}
