/*
 * Binds each AdvancedOptions item to a row that holds an icon, a title and a check mark, and
 * reuses recycled rows through a ViewHolder. The image and check mark come from the option's type,
 * icon and count: counts 6/5 give a checkbox, 4/3 a lock, 1/0 a checkbox or an on/off icon chosen
 * by title, and 11 a greyed, disabled look. Every bind first restores the default text color,
 * background and font, so the later count branches only need to apply their changes.
 */
package com.pelrelio.parent.advanced;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

/**
 * Only getView is overridden; the resource id passed to the superclass is 0 because rows are
 * inflated here from listamenu_check2.
 */
public class OptionsAdapter extends ArrayAdapter<AdvancedOptions> {

    /**
     * Drawable ids filled in the constructor, split into a group of icon resources and a group of
     * call and list images.
     */
    private ArrayList<Integer> iconIds;

    public OptionsAdapter(Context context, ArrayList<AdvancedOptions> options) {
        super(context, 0, options);

        iconIds = new ArrayList<Integer>();

        iconIds.add(R.drawable.ic_check_circle_disabled_black_24dp);
        iconIds.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
        iconIds.add(R.drawable.ic_not_interested2_disabled_black_24dp);
        iconIds.add(R.drawable.ic_camera_alt_disabled_black_24dp);
        iconIds.add(R.drawable.ic_shop_disabled_black_24dp);
        iconIds.add(R.drawable.ic_settings_disabled_black_24dp);
        iconIds.add(R.drawable.ic_bluetooth_disabled_black_24dp);
        iconIds.add(R.drawable.ic_flight_disabled_black_24dp);
        iconIds.add(R.drawable.ic_brightness_disabled_4_black_24dp);
        iconIds.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
        iconIds.add(R.drawable.ic_sd_storage_disabled_black_24dp);
        iconIds.add(R.drawable.ic_usb_disabled_black_24dp);

        iconIds.add(R.drawable.received_call);
        iconIds.add(R.drawable.black_list);
        iconIds.add(R.drawable.white_list);
        iconIds.add(R.drawable.word_list);
        iconIds.add(R.drawable.url_list);
        iconIds.add(R.drawable.no_call);
        iconIds.add(R.drawable.dialed_call);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The option for this row; its count selects which of the branches below style the row.
        AdvancedOptions option = getItem(position);

        ViewHolder holder = null;
        final SparseBooleanArray selected = new SparseBooleanArray();

        // A layout is inflated only when no recycled row is offered. The holder caches the
        // CheckedTextView in the view's tag so later binds skip the lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_check2, parent, false);

            holder = new ViewHolder();

            holder.text = convertView.findViewById(R.id.txtOpc2);
            convertView.setTag(holder);


        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // The logo is not cached in the holder, so it is looked up again on each bind.
        ImageView imgLogo = convertView.findViewById(R.id.imgLogo);

        // The type value is used as a drawable resource id, and the same id is stored under
        // help_show_item so other code can read which icon the row shows.
        imgLogo.setImageResource(option.getType());
        imgLogo.setTag(R.id.help_show_item, Integer.valueOf(option.getType()));

        // A drawable from the option replaces the resource image, but the tag keeps the type id
        // set just above.
        if(option.getIcon() != null){
            imgLogo.setImageDrawable(option.getIcon());
        }

        if (iconIds.contains(option.getType())){
        }

        holder.text.setText(option.getTitle());

        // Set on every bind because a recycled view may still carry the grey color, the disabled
        // background and the italic font from a count-11 row.
        holder.text.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        convertView.setBackgroundResource(0);
        holder.text.setTypeface(Typeface.DEFAULT);

        // Count 6 shows an empty checkbox left unchecked, and count 5 a ticked checkbox marked
        // checked.
        if(option.getCount() == 6) {
            holder.text.setCheckMarkDrawable(R.drawable.ic_checkbox);
            holder.text.setChecked(false);
        }else if(option.getCount() == 5){
            holder.text.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            holder.text.setChecked(true);
        }

        // Count 4 shows a closed lock unchecked, and count 3 an open lock checked; each row passes
        // through only one of these chains, since a count matches one value.
        if(option.getCount() == 4) {
                holder.text.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
                holder.text.setChecked(false);
        }else if(option.getCount() == 3){
            holder.text.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            holder.text.setChecked(true);
        }

        // For counts 1 and 0, rows whose title equals one of these localized strings use a
        // checkbox: count 1 shows the ticked box and count 0 the empty one. All other rows show
        // the activated or desactivated icon. Matching is by displayed text, so editing one of
        // these string resources changes which rows take this path.
        if(option.getCount() == 1) {
            if(option.getTitle().equals(getContext().getString(R.string.permitirentrantes)) ||
                option.getTitle().equals(getContext().getString(R.string.permitirsalientes)) ||
                option.getTitle().equals(getContext().getString(R.string.permitirtodoent)) ||
                option.getTitle().equals(getContext().getString(R.string.bloquewhitelistent)) ||
                option.getTitle().equals(getContext().getString(R.string.bloqueoblacklistent)) ||
                    option.getTitle().equals(getContext().getString(R.string.horario)) ||
                    option.getTitle().equals(getContext().getString(R.string.contestame))){
                holder.text.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                holder.text.setChecked(true);
            }else{
                holder.text.setChecked(true);
                holder.text.setCheckMarkDrawable(R.drawable.activated);
            }
        }else if(option.getCount() == 0){
            if(option.getTitle().equals(getContext().getString(R.string.permitirentrantes)) ||
                    option.getTitle().equals(getContext().getString(R.string.permitirsalientes)) ||
                    option.getTitle().equals(getContext().getString(R.string.permitirtodoent)) ||
                    option.getTitle().equals(getContext().getString(R.string.bloquewhitelistent)) ||
                    option.getTitle().equals(getContext().getString(R.string.bloqueoblacklistent)) ||
                    option.getTitle().equals(getContext().getString(R.string.horario)) ||
                    option.getTitle().equals(getContext().getString(R.string.contestame))){
                holder.text.setCheckMarkDrawable(R.drawable.ic_checkbox);
                holder.text.setChecked(false);
            }else{
                holder.text.setChecked(false);
                holder.text.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }

        // Runs last, so for count 11 it overrides the logo, including any icon from getIcon, with
        // vacio and stores that id in the tag. It also applies the disabled background, grey text
        // and italic Barlow font that the resets above clear on the next bind.
        if(option.getCount() == 11) {
            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            imgLogo.setImageResource(R.drawable.vacio);
            imgLogo.setTag(R.id.help_show_item, Integer.valueOf(R.drawable.vacio));

            holder.text.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            holder.text.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
        }

        return convertView;
    }
    /**
     * Holds the only cached child view of a row, stored in the row's tag.
     */
    private static class ViewHolder {
        CheckedTextView text;

    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }


}
