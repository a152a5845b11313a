package com.pelrelio.familychat.model;

/** one row of the profile: a label, its value and an icon */
public class InfoItem {
    private String label;
    private String value;
    private int icon;

    public InfoItem(String label, String value, int icon) {
        this.label = label;
        this.value = value;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getIcon() {
        return icon;
    }
}
