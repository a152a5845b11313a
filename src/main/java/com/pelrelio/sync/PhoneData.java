package com.pelrelio.sync;

/**
 * one linked child device of DeviceManager's list
 */
public class PhoneData {
    private String snumber;

    public PhoneData(String snumber) {
        this.snumber = snumber;
    }

    /** the device's serial, its child id */
    public String getSnumber() {
        return snumber;
    }
}
