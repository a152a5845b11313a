package com.pelrelio.parent.planner;

/**
 * Two notifications that carry no data, one when the picker closes and one when its choice is
 * accepted.
 */
public interface PlannerCallback {

    public void onDismissed();

    public void onAccepted();

}
