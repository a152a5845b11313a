/*
 * Callback that receives the picker dialog, the device id, the chosen packages and the mode as
 * text.
 */
package com.pelrelio.parent.apps;

import android.app.Dialog;

public interface ModeSelectedListener {
    public boolean onModeSelected(Dialog dialog, String deviceId, String[] selectedPackages, String mode);
}
