package com.pelrelio.parent.planner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The apps grid of the planner picker dialog (dialog_scheduler_elegir, listaAppsPlanner).
 */
public class GridPlannerApps extends GridView {

    public GridPlannerApps(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
