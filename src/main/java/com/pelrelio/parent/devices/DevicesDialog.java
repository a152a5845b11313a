package com.pelrelio.parent.devices;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.sync.DeviceManager;

/**
 * Opened from the device name in a screen's toolbar: lists the linked devices and switches the
 * selected one. The screen is then built again for the device picked.
 */
public class DevicesDialog {

    private final AppCompatActivity activity;
    private final DeviceManager devices;

    public DevicesDialog(AppCompatActivity activity) {
        this.activity = activity;
        this.devices = new DeviceManager(activity);
    }

    /**
     * There is a choice only with more than one linked device.
     */
    public boolean canShow() {
        return devices.moreThanOne();
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_devices);
        ListView list = dialog.findViewById(R.id.listaDisp);
        list.setAdapter(new DeviceAdapter(activity, devices.getList()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                String snumber = devices.getList().get(position).getSnumber();
                if (!snumber.equals(DeviceManager.SELECTED)) {
                    devices.selectDevice(snumber);
                    activity.recreate();
                }
            }
        });
        dialog.show();
    }
}
