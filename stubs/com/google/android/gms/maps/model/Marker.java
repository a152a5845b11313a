package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (play-services-maps is not served): a marker kept by the
 * stand-in GoogleMap until it is removed.
 */
public final class Marker {

    private final List<Marker> owner;
    private final LatLng position;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** nothing is drawn, so a hidden marker differs in nothing */
    public void setVisible(boolean visible) {
    }

    public void remove() {
        owner.remove(this);
    }
}
