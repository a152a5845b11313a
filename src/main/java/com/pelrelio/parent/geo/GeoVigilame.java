package com.pelrelio.parent.geo;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

/**
 * Follows the device in DeviceManager.SELECTED: from its last stored position on, every position
 * that arrives is added to its path on the map and the camera moves to it.
 */
public class GeoVigilame extends GeoActivity {

    /** how many of the stored positions are on the map; -1 until the first snapshot */
    private int drawn = -1;

    @Override
    int titleId() {
        return R.string.sigueme;
    }

    @Override
    void showLocations(ArrayList<GeoItem> locations) {
        if (locations.isEmpty()) {
            infoText.setText(R.string.nolocation);
            return;
        }
        // The positions stored before the screen opened are not drawn, except the newest one.
        if (drawn < 0)
            drawn = locations.size() - 1;
        for (; drawn < locations.size(); drawn++)
            marker = addPoint(locations.get(drawn));
    }
}
