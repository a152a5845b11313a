package com.pelrelio.parent.planner;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.apps.AppItem;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.IconCache;

import java.util.ArrayList;

/**
 * Apps grid of PlannerPickerDialog. A row is activated and checked while its app is chosen
 * (state 5); apps the chosen modes already let run (retained) are shown greyed.
 */
public class PlannerAppsAdapter extends ArrayAdapter<AppItem> {

    public PlannerAppsAdapter(AppCompatActivity activity, ArrayList<AppItem> values) {
        super(activity, 0, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItem item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_apps2, parent, false);
            // The row itself takes the tap, so the icon button must not.
            convertView.findViewById(R.id.imgLogo).setClickable(false);
        }
        CheckedTextView text = convertView.findViewById(R.id.txtOpc2);
        ImageButton logo = convertView.findViewById(R.id.imgLogo);

        Drawable icon = IconCache.loadIcon(getContext(), item.getPackageName());
        if (icon == null)
            icon = getContext().getResources().getDrawable(R.mipmap.ic_launcher);
        logo.setImageDrawable(item.isRetained() ? ToolbarHelper.grayscale(icon) : icon);
        text.setText(item.getName());

        boolean chosen = item.getSelectionState() == 5;
        text.setChecked(chosen);
        convertView.setActivated(chosen);
        convertView.setBackgroundResource(chosen ? R.drawable.layerlist_pressedappitem : R.drawable.layerlist);
        return convertView;
    }
}
