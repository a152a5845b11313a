/*
 * Callbacks a day-and-hour schedule dialog raises: add requested, delete requested with its item,
 * dialog closed.
 */
package com.pelrelio.parent.planner;

import java.util.ArrayList;

public interface PlannerListener {

	public void onAddRequested(int day, int hour);

	public void onDeleteRequested(int day, int hour, PlannerData pd, ArrayList<PlannerData> items);

	public void onDialogClosed();

}
