package com.pelrelio.sync;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelio.parent.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * the linked child devices, as DeviceSync last read them, and the selected one; the list is kept in
 * AppSettings, so every instance sees the same devices
 */
public class DeviceManager {
    /** the selected child's id; "" until a device is known */
    public static String SELECTED = "";

    private AppSettings settings;
    private ArrayList<String> devices = new ArrayList<String>();

    /**
     * a selection that is no longer linked moves to the stored one, else to the first device
     */
    public DeviceManager(Context context) {
        settings = AppSettings.getInstance(context);
        String stored = settings.getArrayDispositivos();
        if (!stored.equals(""))
            devices.addAll(Arrays.asList(stored.split(",")));
        if (!devices.contains(SELECTED) && !devices.isEmpty())
            selectDevice(devices.contains(settings.getSNumberHijo()) ? settings.getSNumberHijo() : devices.get(0));
    }

    public void setDevices(ArrayList<String> list) {
        devices = new ArrayList<String>(list);
        settings.setArrayDispositivos(TextUtils.join(",", devices));
        if (!devices.contains(SELECTED) && !devices.isEmpty())
            selectDevice(devices.get(0));
    }

    public ArrayList<String> getDevices() {
        return new ArrayList<String>(devices);
    }

    /** a new list on each call */
    public ArrayList<PhoneData> getList() {
        ArrayList<PhoneData> list = new ArrayList<PhoneData>();
        for (String id : devices)
            list.add(new PhoneData(id));
        return list;
    }

    public PhoneData getDevice(String id) {
        return devices.contains(id) ? new PhoneData(id) : null;
    }

    public boolean exists(String id) {
        return devices.contains(id);
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    public boolean moreThanOne() {
        return devices.size() > 1;
    }

    public void selectDevice(String id) {
        SELECTED = id;
        settings.setSNumberHijo(id);
    }

    /**
     * a linked device whose set-up is not finished: its device has not reported it registered yet,
     * or it has no name; "" when every device is set up
     */
    public String requestInitDevice(Context context) {
        for (String id : devices) {
            if (!settings.getHijoRegisteredDone(id) || settings.getHijoNombre(id).equals(""))
                return id;
        }
        return "";
    }
}
