/*
 * Shows a one-choice list of four incoming-call options for the device in DeviceManager.SELECTED
 * and returns the tapped option as an int code. loadItems fills items with each option's label,
 * icon and a selection flag read from AppSettings, and ElementosAdapter draws them. onItemClick
 * marks the tapped row, clears the others through deselectOthers and stores the code in
 * selectedValue. resultTask then runs 200 ms later, puts the code in the result Intent under
 * "value" with RESULT_OK and closes the activity. Every way out goes through the overridden
 * finish, so the same slide animation plays.
 */
package com.pelrelio.parent.conf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.sync.DeviceManager;

import java.util.ArrayList;

public class ConfLlamadasEnt extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ElementosAdapter adapter;
    private ArrayList<Elementos> items;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the activity, the main
     * thread, and resultTask runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds -1 until a code is chosen. Once set, it blocks further taps, so at most one code is
     * returned.
     */
    private int selectedValue = -1;
    /**
     * Does nothing while no code is chosen. It runs after the 200 ms delay set in onItemClick, so
     * the list redrawn with the new selection is on screen before the activity closes.
     */
    private Runnable resultTask = new Runnable() { public void run() {
        try {
            if(selectedValue >= 0) {
                Intent intent = new Intent();
                intent.putExtra("value", selectedValue);
                setResult(Activity.RESULT_OK, intent);
                ConfLlamadasEnt.this.finish();
            }
        } catch(Exception ex) {}
    }};

    /**
     * Plays a slide on every close, whether it comes from resultTask, the Up button or Back.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_llamadas_ent);

        try {
            // The light status bar flag draws the status bar icons dark.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            ActionBar actionBar = getSupportActionBar();

            TextView tv = new TextView(this);
            ActionBar.LayoutParams params = new  ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);

            tv.setText(getString(R.string.permllamadasent));
            tv.setTextColor(getResources().getColor(R.color.colorAccent));
            tv.setGravity(Gravity.LEFT);
            // Converts 30 dp to pixels with the system density; at density 2.0 that is 60 px. The
            // params are set on tv again on the next line so the margin takes effect.
            params.rightMargin = (int) (Resources.getSystem().getDisplayMetrics().density * 30.0f);
            tv.setLayoutParams(params);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTextSize(24.0f);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));

            // Setting only DISPLAY_SHOW_CUSTOM replaces the default title with tv.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(tv);

            actionBar.setDisplayHomeAsUpEnabled(true);
            // The back arrow is tinted with the accent color so it matches the title.
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back2);
            upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }

        listView = findViewById(R.id.lista);

        items = new ArrayList<Elementos>();
        // The adapter shares the items list, so changes to items appear once notifyDataSetChanged
        // is called.
        adapter = new ElementosAdapter(this, items, 12);
        // Fills the list before the adapter is attached; the setAdapter call below then binds the
        // list that is already filled.
        loadItems();
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // When a code is already stored, a result is pending and the tap is ignored.
            if(this.selectedValue == -1) {
                // Disabling the list keeps a second row from being picked while this tap is
                // handled.
                listView.setEnabled(false);
                // Each label maps to a fixed code that does not follow list order:
                // permitirentrantes 0, permitirtodoent 1, bloquewhitelistent 2,
                // bloqueoblacklistent 3. A row that already has count 1 matches no branch, so
                // value stays -1.
                int value = -1;
                if(items.get(position).getLabel().equals(this.getString(R.string.permitirentrantes)) &&
                        items.get(position).getCount() == 0) {
                    items.get(position).setCount(1);
                    value = 0;
                    deselectOthers(position);
                }
                if(items.get(position).getLabel().equals(this.getString(R.string.bloqueoblacklistent)) &&
                        items.get(position).getCount() == 0) {
                    value = 3;
                    items.get(position).setCount(1);
                    deselectOthers(position);
                }
                if(items.get(position).getLabel().equals(this.getString(R.string.bloquewhitelistent)) &&
                        items.get(position).getCount() == 0) {
                    value = 2;
                    items.get(position).setCount(1);
                    deselectOthers(position);
                }
                if(items.get(position).getLabel().equals(this.getString(R.string.permitirtodoent)) &&
                        items.get(position).getCount() == 0) {
                    items.get(position).setCount(1);
                    value = 1;
                    deselectOthers(position);
                }
                adapter.notifyDataSetChanged();
                // For example, tapping position 2 (bloqueoblacklistent) while its count is 0 sets
                // that count to 1 and zeroes the other three rows. It then posts resultTask, which
                // returns 3. Tapping a row that is already selected leaves value at -1 and only
                // re-enables the list.
                if(value >= 0) {
                    this.selectedValue = value;
                    handler.postDelayed(resultTask, 200);
                } else {
                    listView.setEnabled(true);
                }
            }
        } catch(Exception ex) {
            Log.d("Genio", Log.getStackTraceString(ex));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Zeroes the count of every row except index. Because the caller has just set that row to 1,
     * exactly one row stays marked.
     */
    private void deselectOthers(int index) {
        for(int n = 0; n < this.items.size(); n++) {
            if(index != n) {
                this.items.get(n).setCount(0);
            }
        }
    }

    /**
     * Rebuilds items on each call. Each row's count is the stored setting for
     * DeviceManager.SELECTED, which the adapter and onItemClick read as the selection flag. An
     * exception stops filling at the row that failed.
     */
    public void loadItems() {
        try {
            items.clear();
            items.add(new Elementos(getString(R.string.permitirentrantes),
                    R.drawable.received_call, AppSettings.getInstance(this).getPermitirLlamadasEnt(DeviceManager.SELECTED)));
            items.add(new Elementos(getString(R.string.permitirtodoent),
                    R.drawable.black_list, AppSettings.getInstance(this).getPermitirTodoEnt(DeviceManager.SELECTED)));
            items.add(new Elementos(getString(R.string.bloqueoblacklistent),
                    R.drawable.white_list, AppSettings.getInstance(this).getBloqueoBlacklistEnt(DeviceManager.SELECTED)));
            items.add(new Elementos(getString(R.string.bloquewhitelistent),
                    R.drawable.no_call, AppSettings.getInstance(this).getBloqueWhitelistEnt(DeviceManager.SELECTED)));
            adapter.notifyDataSetChanged();
        } catch(Exception ex) {}
    }

}
