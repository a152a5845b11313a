package com.pelrelio.parent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

/**
 * One main menu row per MainOption: the icon whose resource id is held in getIconResId(), the
 * title and the description (hidden when empty). The icon carries the help tag, so the help arrays
 * can point at a row by its drawable name.
 */
public class MainOptionAdapter extends ArrayAdapter<MainOption> {

    public MainOptionAdapter(Context context, ArrayList<MainOption> options) {
        super(context, 0, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainOption option = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_principal, parent, false);
        }

        ImageView imgLogo = convertView.findViewById(R.id.imgLogo);
        imgLogo.setImageResource(option.getIconResId());
        imgLogo.setTag(R.id.help_show_item, Integer.valueOf(option.getIconResId()));

        ((TextView) convertView.findViewById(R.id.txtTitulo)).setText(option.getTitle());
        TextView description = convertView.findViewById(R.id.txtMsg);
        description.setText(option.getDescription());
        description.setVisibility(option.getDescription().equals("") ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
