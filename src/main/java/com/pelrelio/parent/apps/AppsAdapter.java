/*
 * Builds the rows of an app list: each row shows an AppItem's name and icon, styled by its
 * restriction code and its selection state, and its logo button sends a new restriction code for
 * the selected device through AppListSync. Inflated rows are reused through a ViewHolder kept in
 * the row's tag. The logo button's tag is set to the current item on every bind, so the one click
 * listener per row acts on the item now shown. The click only sends the code; the row is drawn
 * from the item's own fields.
 */
package com.pelrelio.parent.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IconCache;
import com.pelrelio.sync.AppListSync;

import java.util.ArrayList;

/**
 * Adapter for the app list of the selected device. Each row's logo button cycles the app's
 * restriction code and sends it through AppListSync.
 */
public class AppsAdapter extends ArrayAdapter<AppItem> {

    /**
     * Child views looked up once at inflation and kept in the row's tag, so a reused row skips
     * findViewById.
     */
    private static class ViewHolder {

        CheckedTextView checkedText;
        ImageButton logoButton;

    }

    private Context context ;

    public AppsAdapter(Context context, ArrayList<AppItem> values, AppsTabFragment frag) {
        super(context, 0, values);

        this.context = context;
    }

    /**
     * Rows alternate between two view types by parity, so a recycled row is only handed back for a
     * position of the same parity; position 5 gives type 1. getViewTypeCount has to stay at 2 to
     * cover both results.
     */
    @Override
    public int getItemViewType (int position) {
        return position % 2;
    }

    @Override
    public int getViewTypeCount () {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppItem item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_apps2, parent, false);
            holder = new ViewHolder();
            holder.checkedText = convertView.findViewById(R.id.txtOpc2);
            holder.logoButton = convertView.findViewById(R.id.imgLogo);
            // The listener reads its item from the button tag at click time rather than capturing
            // one, because the same row is later rebound to other positions.
            holder.logoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AppItem item = (AppItem) view.getTag();
                    AppSettings appSettings = AppSettings.getInstance(view.getContext());
                    boolean webCamEnabled = appSettings.getWebcam(DeviceManager.SELECTED) != 0;

                    // A change is sent only when the item is not in AppListStore's list or the
                    // selected device's webcam setting is non-zero; otherwise the tap does
                    // nothing.
                    if (! AppListStore.isListed(item) || webCamEnabled) {

                        // Dots in the package name become underscores before sending, so
                        // "com.example.app" is sent as "com_example_app".
                        String packageName = item.getPackageName().replace(".", "_");

                        // Hidden items cycle through three codes: 1 sends 0, 0 sends 2, 2 sends 1.
                        // A code outside 0 to 2 reaches the early return and sends nothing.
                        if (item.isHidden()) {

                            if (item.getRestriction() != 2) {

                                if (item.getRestriction() == 1) {
                                    AppListSync.setAppRestriction(DeviceManager.SELECTED, packageName, "0");
                                } else if (item.getRestriction() == 0 )

                                    AppListSync.setAppRestriction(DeviceManager.SELECTED, packageName, "2");
                                return;

                            }

                            AppListSync.setAppRestriction(DeviceManager.SELECTED, packageName, "1");

                        } else {

                            // Visible items are flagged dirty and toggle between 1 and 0; any
                            // other code, including 2, sends nothing.
                            item.setDirty(true);

                            if (item.getRestriction() == 1) {
                                AppListSync.setAppRestriction(DeviceManager.SELECTED, packageName, "0");
                                return;
                            }

                            if (item.getRestriction() == 0) {
                                AppListSync.setAppRestriction(DeviceManager.SELECTED, packageName, "1");
                                return;
                            }

                        }

                    }

                }
            });

            holder.logoButton.setTag(item);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
            if (item.isDirty()) {}

        }

        // The cache may have no icon for the package, and the launcher icon is used instead.
        Drawable icon = IconCache.loadIcon(context, item.getPackageName());
        if (icon == null)
            icon = parent.getContext().getApplicationContext().getResources().getDrawable(R.mipmap.ic_launcher);

        // Set again on every bind, including reuse, so the click listener above reads this
        // position's item.
        holder.logoButton.setTag(item);
        holder.checkedText.setText(item.getName());

        // Code 0 is drawn disabled, with grey italic text and a grayscale icon; code 1 gets the
        // plain background, and any other code the third background, both with black upright text.
        if (item.getRestriction() == 0) {

            convertView.setBackgroundResource(R.drawable.layerlist_disabled);
            holder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            Typeface type = Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC);
            holder.checkedText.setTypeface(type);

            icon = ToolbarHelper.grayscale(icon);
            holder.logoButton.setImageDrawable(icon);

        } else {

            if (item.getRestriction() == 1)
                convertView.setBackgroundResource(R.drawable.layerlist);
            else
                convertView.setBackgroundResource(R.drawable.layerlist_horario);

            holder.checkedText.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.black));
            Typeface type = Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL);
            holder.checkedText.setTypeface(type);

            holder.logoButton.setImageDrawable(icon);

        }

        // Selection state is applied last, so states 6 and 5 replace the background chosen by the
        // restriction code; any other state leaves that background and the row's checked mark as
        // they were.
        if (item.getSelectionState() == 6) {

            convertView.setBackgroundResource(R.drawable.layerlist);
            holder.checkedText.setChecked(false);

        }
        else if (item.getSelectionState() == 5) {

            convertView.setBackgroundResource(R.drawable.layerlist_pressedappitem);
            holder.checkedText.setChecked(true);

        }


	    return convertView;
    }

}
