package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (play-services-maps is not served). The stand-in map draws
 * no controls and takes no gestures, so the settings are accepted and change nothing.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
