/*
 * A Robolectric test of WeekPlanner, which turns the child's saved planner list into per-cell item
 * lists. Each entry has the form "key@@@@value", with a key of type, day and two-digit hour. A
 * later load call refills the cells through the same adapters.
 */
package com.pelrelio.parent.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelrelio.parent.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeekPlannerTest {

    @Test
    public void storedSlotsBecomeCellEntriesAndBadOnesAreSkipped() {
        String child = "tweekplanner0000000000000000001";
        // The first three entries are well formed. The last three have day 7, the hour "xx" and no
        // separator at all.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).savePlannerList(child, new ArrayList<>(Arrays.asList(
                "li_0_08@@@@0", "mu_1_09@@@@9", "ap_2_10@@@@com.a_com.b", "li_7_08@@@@1", "mu_3_xx@@@@1", "nothing")));
        WeekPlanner week = new WeekPlanner(RuntimeEnvironment.getApplication(), child);

        // the first activity (to eat) is a planned activity too
        assertTrue(week.hasLink(0, 8));
        assertFalse(week.hasLink(0, 9));
        // Mode value 9 becomes an item of mode type 9.
        assertTrue(week.hasMultiLinks(1, 9));
        assertEquals(9, week.getItems(1, 9).get(0).getModeType());
        // An app value is split on "_" into one item per package, so "com.a_com.b" gives two
        // items, com.b second.
        assertEquals(2, week.getItems(2, 10).size());
        assertEquals("com.b", week.getItems(2, 10).get(1).getName());

        // a cell list bound to its adapter shows the items of a new load
        ListView cell = week.getListView(2, 10);
        // The cell list is bound to the cell's adapter before the reload. A count of 1 after load
        // shows that the same adapter now holds only com.c.
        cell.setAdapter(week.getAdapter(2, 10));
        week.load(new ArrayList<>(Arrays.asList("ap_2_10@@@@com.c")));
        assertEquals(1, cell.getCount());
    }
}
