/*
 * Builds each row of a device list from the PhoneData at that position. The device's snumber is
 * the key for every lookup: AppSettings gives the child's name and the connected flag for it, and
 * comparing it with DeviceManager.SELECTED decides the check mark. Rows are reused through
 * convertView, so each field is set again on every call.
 */
package com.pelrelio.parent.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.PhoneData;

import java.util.ArrayList;

/**
 * One row per linked device, in the order of the list given: the child's name, checked for the
 * selected device, and whether the device is connected.
 */
public class DeviceAdapter extends ArrayAdapter<PhoneData> {

    public DeviceAdapter(Context context, ArrayList<PhoneData> devices) {
        super(context, 0, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The snumber must not be null, since equals is called on it below.
        String snumber = getItem(position).getSnumber();
        AppSettings settings = AppSettings.getInstance(getContext());
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_dispositivo, parent, false);
        }

        CheckedTextView name = convertView.findViewById(R.id.txtOpc2);
        name.setText(settings.getHijoNombre(snumber));
        // The phone icon goes on the left; the zeros clear the other three sides of a reused row.
        name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_smartphone_black_24dp, 0, 0, 0);
        name.setChecked(snumber.equals(DeviceManager.SELECTED));

        boolean online = settings.getConectado(snumber);
        TextView state = convertView.findViewById(R.id.txtMsg);
        // The text and its color come from the same flag, so they always agree.
        state.setText(online ? R.string.conectado : R.string.desconectado);
        state.setTextColor(getContext().getResources().getColor(
                online ? R.color.deviceBarSelectedAndConnected : R.color.deviceBarSelectedAndDisconnected));
        return convertView;
    }
}
