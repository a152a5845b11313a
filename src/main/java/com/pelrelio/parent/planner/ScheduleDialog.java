/*
 * Shows the planner entries for one day and hour in a list and turns taps into requests on a
 * PlannerListener. The list is the cell list that WeekPlanner holds, not a copy, so once the
 * listener changes it, refresh() redraws it. The add button forwards the day and hour. Tapping an
 * entry opens a yes/no confirmation, and "yes" forwards that entry with the whole list as a delete
 * request. At most one confirmation is kept in confirmDialog, and each close path clears it;
 * dismiss() closes it too and then reports onDialogClosed.
 */
package com.pelrelio.parent.planner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

public class ScheduleDialog extends Dialog {

    private androidx.appcompat.app.AppCompatActivity activity;
    private PlannerListener listener;
    /**
     * The same list object WeekPlanner keeps for this cell, which it refills in place on reload,
     * so this reference and the adapter built on it stay current.
     */
    ArrayList<PlannerData> items;
    private ListView listView;
    private PlannerAdapter adapter = null;
    /**
     * The open delete confirmation, or null when none is showing; each close path sets it back to
     * null.
     */
    private Dialog confirmDialog = null;


    public ScheduleDialog(androidx.appcompat.app.AppCompatActivity activity, final int day, final int hora, final WeekPlanner weekPlanner, PlannerListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        // The window feature is requested before setContentView because Android rejects feature
        // requests once content is set; the transparent background lets the layout's own shape
        // show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_scheduler);


        TextView txtV = findViewById(R.id.txtV);
        // Indexes 0 to 6 each pick one day-name string resource; any other value leaves the title
        // as the layout defines it.
        switch (day) {
            case 0:
                txtV.setText(activity.getString(R.string.lunes2));
                break;
            case 1:
                txtV.setText(activity.getString(R.string.martes2));
                break;
            case 2:
                txtV.setText(activity.getString(R.string.miercoles2));
                break;
            case 3:
                txtV.setText(activity.getString(R.string.jueves2));
                break;
            case 4:
                txtV.setText(activity.getString(R.string.viernes2));
                break;
            case 5:
                txtV.setText(activity.getString(R.string.sabado2));
                break;
            case 6:
                txtV.setText(activity.getString(R.string.domingo2));
                break;
        }
        listView = findViewById(R.id.listaHor);
        items = weekPlanner.getItems(day, hora);

        adapter = new PlannerAdapter(this.activity, items, 1);
        listView.setAdapter(adapter);


        ImageButton btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failing listener is swallowed, so the dialog stays open and usable.
                try {
                    listener.onAddRequested(day, hora);
                } catch (Exception e) {

                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Closing any earlier confirmation first means quick repeated taps never stack
                    // two confirmations.
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }


                    // Captured at tap time, so "yes" acts on the entry that was tapped even if the
                    // list changes while the confirmation is open.
                    final PlannerData data = items.get(position);
                    confirmDialog = new Dialog(activity);
                    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    confirmDialog.setCancelable(true);
                    // Reuses a data-entry layout; hiding its message and text field leaves only
                    // the title and two buttons.
                    confirmDialog.setContentView(R.layout.dialogo_nuevoregistro);
                    TextView txtTitulo = confirmDialog.findViewById(R.id.txtTitulo);
                    txtTitulo.setText(R.string.borrar);

                    TextView txtMsg = confirmDialog.findViewById(R.id.txtMsg);
                    txtMsg.setVisibility(View.GONE);

                    EditText nuevoRegistro = confirmDialog.findViewById(R.id.nuevoRegistro);
                    nuevoRegistro.setVisibility(View.GONE);

                    Button btnOk = confirmDialog.findViewById(R.id.btnOk);
                    btnOk.setText(activity.getString(R.string.si));
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The list is passed along with the entry so the listener can
                                // remove it from the cell's own list; calling refresh() afterwards
                                // redraws it.
                                listener.onDeleteRequested(day, hora, data, items);
                                confirmDialog.dismiss();
                            } catch (Exception e) {

                            }
                            confirmDialog = null;
                        }
                    });

                    Button btnCancel = confirmDialog.findViewById(R.id.btnCancel);
                    btnCancel.setText(activity.getString(R.string.no));
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                confirmDialog.dismiss();
                            } catch (Exception e) {

                            }
                            confirmDialog = null;
                        }
                    });

                    confirmDialog.show();

                } catch (Exception e) {
                    // If building the confirmation fails, no half-made dialog stays referenced.
                    confirmDialog = null;

                }
            }
        });


        // Cancelling by back or by touching outside still ends in dismiss(), which is where
        // onDialogClosed is reported.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

    }

    /**
     * Call after the listener has changed the shared list; after dismiss() the adapter is null and
     * this does nothing.
     */
    public void refresh() {
        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void dismiss() {
        // The main dialog closes first, then any confirmation, and the listener hears of it only
        // once both are gone; the adapter is dropped last.
        super.dismiss();

        try {
            if (confirmDialog != null)
                confirmDialog.dismiss();
            confirmDialog = null;
        } catch (Exception e) {
        }
        listener.onDialogClosed();
        adapter = null;
    }


}
