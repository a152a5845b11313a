package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served): a marker's icon,
 * which a map that draws nothing never shows.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
