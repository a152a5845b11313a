package com.pelrelio.parent.planner;

/**
 * Two notifications that carry no data, one on open and one on close.
 */
public interface PlannerCallback {

    public void onOpen();

    public void onClose();

}
