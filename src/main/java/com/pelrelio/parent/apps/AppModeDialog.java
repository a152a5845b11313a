/*
 * Shows an untitled two-column grid dialog of mode choices for a set of packages and reports the
 * pick through ModeSelectedListener. showForApps reduces a list of items to their package names
 * and hands off to showModePicker. showModePicker builds one entry per mode number out of a fixed
 * set of seven, leaving out the one equal to modeExcluded. A tap passes the chosen mode number as
 * text to the listener, along with the dialog, device id and package names, and then dismisses the
 * dialog.
 */
package com.pelrelio.parent.apps;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;

import java.util.ArrayList;

public class AppModeDialog {

    /**
     * Names keep list order; an empty list still opens the picker, with an empty array.
     */
    public static void showForApps(Activity activity, String deviceId, ArrayList<AppItem> items, int modeExcluded, final ModeSelectedListener listener) {
        String[] packageNames = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            packageNames[i] = items.get(i).getPackageName();
        }
        showModePicker(activity, deviceId, packageNames, modeExcluded, listener);
    }

    /**
     * Any failure while building or showing the dialog is dropped and no dialog appears.
     */
    public static void showModePicker(Activity activity, final String deviceId,
                                      final String[] selectedPackages, final int modeExcluded, final ModeSelectedListener listener) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final ArrayList<Elementos> elements = new ArrayList<>();
            // Android only accepts requestWindowFeature before content is set, so this must stay
            // ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_grid);
            final GridView grid = dialog.findViewById(R.id.listaOpc);

            // Each entry carries its mode number in selectedIndex, which is what the listener
            // receives; a tab filtered on 4 offers 1, 3, 5, 6, 7 and 8, and -1 or 0 keeps all
            // seven.
            if (modeExcluded != 1) {
                Elementos element = new Elementos(activity.getString(R.string.modefeatured), R.drawable.destacadas, 10);
                element.selectedIndex = 1;
                elements.add(element);
            }
            if (modeExcluded != 3) {
                Elementos element = new Elementos(activity.getString(R.string.modoestudio), R.drawable.estudio, 10);
                element.selectedIndex = 3;
                elements.add(element);
            }
            if (modeExcluded != 4) {
                Elementos element = new Elementos(activity.getString(R.string.modegames), R.drawable.juegoonline, 10);
                element.selectedIndex = 4;
                elements.add(element);
            }
            if (modeExcluded != 5) {
                Elementos element = new Elementos(activity.getString(R.string.modeebook), R.drawable.ebook, 10);
                element.selectedIndex = 5;
                elements.add(element);
            }
            if (modeExcluded != 6) {
                Elementos element = new Elementos(activity.getString(R.string.modemedialplayer), R.drawable.musica, 10);
                element.selectedIndex = 6;
                elements.add(element);
            }
            if (modeExcluded != 7) {
                Elementos element = new Elementos(activity.getString(R.string.modecamera), R.drawable.camara, 10);
                element.selectedIndex = 7;
                elements.add(element);
            }
            if (modeExcluded != 8) {
                Elementos element = new Elementos(activity.getString(R.string.modesocialnetworks), R.drawable.snapchat, 10);
                element.selectedIndex = 8;
                elements.add(element);
            }

            ElementosAdapter adapter = new ElementosAdapter(activity, elements, 14);

            grid.setNumColumns(2);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The click listener is cleared first, so a second tap before dismissal
                        // cannot report another mode.
                        grid.setOnItemClickListener(null);
                        Elementos item = elements.get(position);
                        // The mode is sent as text, such as "4"; the listener's boolean result is
                        // not used.
                        listener.onModeSelected(dialog, deviceId, selectedPackages, item.selectedIndex + "");
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            grid.setAdapter(adapter);
            dialog.show();
        } catch (Exception e) {
        }
    }
}
