package com.pelrelio.parent.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay laid over the zone map for drawing a circle by touch. The zone screen keeps it hidden
 * and marks zones by tapping the map instead.
 */
public class CircleTouchView extends View {

    public CircleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
