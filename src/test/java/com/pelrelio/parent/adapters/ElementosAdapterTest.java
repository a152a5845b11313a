/*
 * Checks how ElementosAdapter draws its items, first as grid tiles and then as checkable list
 * rows. Each view is built with no view to reuse, except one row drawn into the view of another
 * row. Tiles are checked for their activated and enabled state. Rows are checked for the tick and
 * the look of the row's text.
 */
package com.pelrelio.parent.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelrelio.ontab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ElementosAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tilesShowTheActiveAndDisabledItemsAndChoiceRowsTheCurrentOne() {
        ArrayList<Elementos> tiles = new ArrayList<>(Arrays.asList(
                new Elementos("Eat", R.drawable.acenar, 10, 3), new Elementos("Sleep", R.drawable.adormir2, 9, false)));
        // The third argument is 3 here and 12 for the rule list below, and it decides how each
        // item is drawn. Only the results are asserted, so the test does not pin down what the
        // number means.
        ElementosAdapter grid = new ElementosAdapter(context, tiles, 3);
        GridView parent = new GridView(context);
        // The first item was built with a count of 3 and the second with false, so the two tiles
        // should differ in both activated and enabled state.
        View active = grid.getView(0, null, parent), disabled = grid.getView(1, null, parent);
        assertTrue(active.isActivated() && active.isEnabled());
        assertFalse(disabled.isActivated() || disabled.isEnabled());

        ArrayList<Elementos> rules = new ArrayList<>(Arrays.asList(new Elementos("All", 0, 1), new Elementos("None", 0, 0),
                new Elementos("Off", 0, 11)));
        ElementosAdapter list = new ElementosAdapter(context, rules, 12);
        ListView rows = new ListView(context);
        // The first row, whose count is 1, shows its CheckedTextView ticked. The second row, whose
        // count is 0, does not.
        assertTrue(((CheckedTextView) list.getView(0, null, rows).findViewById(R.id.txtOpc2)).isChecked());
        assertFalse(((CheckedTextView) list.getView(1, null, rows).findViewById(R.id.txtOpc2)).isChecked());
        // a disabled row scrolled out and reused for an ordinary one looks ordinary
        View reused = list.getView(0, list.getView(2, null, rows), rows);
        // The row built for "Off" (11) is passed back as the view to reuse, so any background or
        // italic text left from it would show on "All".
        assertNull(reused.getBackground());
        assertFalse(((CheckedTextView) reused.findViewById(R.id.txtOpc2)).getTypeface().isItalic());
    }
}
