/*
 * Shows the six SOS contacts of the selected child as label/value rows read from AppSettings, with
 * the not-set text for empty values. A tap goes through SyncRunner.run and, on success, opens an
 * edit dialog for that row. The dialog checks e-mails against the e-mail pattern and normalises
 * phone numbers, then save hands the value to the matching ContactSync call. contactListener is
 * registered in onResume and removed in onPause. While registered it shows or hides the wait
 * dialog around saves and rebuilds the rows when data changes. LABELS, values() and the switch in
 * save must keep the same row order.
 */
package com.pelrelio.parent.sos;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.BackKeyListener;
import com.pelrelio.parent.help.NumberUtils;
import com.pelrelio.parent.help.ToolbarHelper;
import com.pelrelio.parent.help.WaitDialog;
import com.pelrelio.sync.ContactSync;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.NodeSyncListener;
import com.pelrelio.sync.SyncManager;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SOS contacts of the selected child: three e-mails, the SOS phone, the emergency phone and
 * the parent's phone. ContactSync keeps them in AppSettings; a tap edits one and saves it for the
 * child.
 */
public class ActivitySOS extends AppCompatActivity implements AdapterView.OnItemClickListener, BackKeyListener {
    /** row labels, in the order of the rows; the first three are e-mails */
    private static final int[] LABELS = {R.string.sosmail1, R.string.sosmail2, R.string.sosmail3,
            R.string.sosphone, R.string.sosemergency, R.string.sosparentphone};

    private ListView listView;
    /**
     * contactListener calls loader on every event, so it must exist before onResume registers the
     * listener; onCreate builds it first.
     */
    private WaitDialog loader = null;

    /**
     * Each end path hides the wait (data arrived, save finished or cancelled), so the wait shown
     * by onSaveStarted does not stay up. onDataChanged rebuilds the rows first, so the new values
     * are visible when the wait goes.
     */
    NodeSyncListener contactListener = new NodeSyncListener() {
        @Override
        public void onSaveStarted() {
            loader.showWait();
        }

        @Override
        public void onDataChanged() {
            loadItems();
            loader.hideWait(true);
        }

        @Override
        public void onSaveFinished() {
            loader.hideWait(true);
        }

        @Override
        public void onSyncCancelled() {
            loader.hideWait(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView when there is no SyncManager instance, leaving listView
        // and loader null.
        if (SyncManager.getInstance(this) == null) return;
        setContentView(R.layout.activity_sos);
        loader = new WaitDialog(this, this);
        // The info and title taps do nothing on this screen; the returned TextView is then filled
        // with the child's name and connection state.
        TextView statusText = ToolbarHelper.buildToolbarBar(null, this, getString(R.string.sos), new ToolbarHelper.ToolbarCallback() {
            @Override
            public void onInfoClick() {
            }

            @Override
            public void onTitleClick() {
            }
        });
        AppSettings settings = AppSettings.getInstance(this);
        ToolbarHelper.setStatusText(this, statusText, settings.getHijoNombre(DeviceManager.SELECTED),
                settings.getConectado(DeviceManager.SELECTED));
        listView = findViewById(R.id.lista);
        listView.setOnItemClickListener(this);
        // The first fill comes from what AppSettings already holds, before any sync has reported.
        loadItems();
    }

    /** the stored value of each row, in the order of LABELS */
    private String[] values() {
        // The order must match LABELS: loadItems, showEditDialog and save all use the same index
        // for a row.
        AppSettings settings = AppSettings.getInstance(this);
        String id = DeviceManager.SELECTED;
        return new String[]{settings.getCorreo1(id), settings.getCorreo2(id), settings.getCorreo3(id),
                settings.getTlfno(id), settings.getTlfnoEmergencias(id), settings.getTlfnoParentNew(id)};
    }

    private void loadItems() {
        String[] values = values();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("label", getString(LABELS[i]));
            // For example, an empty getCorreo2 shows the sosnotset text in row 1 rather than a
            // blank line.
            row.put("value", values[i].equals("") ? getString(R.string.sosnotset) : values[i]);
            rows.add(row);
        }
        // A new adapter is set on every reload, so the whole list is replaced; the "label" and
        // "value" keys map to text1 and text2 of the two-line row.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The dialog opens only from onSuccess, so a tap shows no editor when SyncRunner does not
        // succeed.
        SyncRunner.run(this, new SyncCallback() {
            @Override
            public boolean onError() {
                return false;
            }

            @Override
            public void onSuccess() {
                showEditDialog(position);
            }
        });
    }

    /** e-mails are edited in dialogo_sos, phones in dialogo_nuevotlfno; an empty value clears the row */
    private void showEditDialog(final int position) {
        // Rows 0 to 2 are the e-mails in LABELS, rows 3 to 5 the phones.
        final boolean mail = position < 3;
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // above the next line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(mail ? R.layout.dialogo_sos : R.layout.dialogo_nuevotlfno);
        dialog.findViewById(R.id.txtTitulo).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.txtMsg)).setText(LABELS[position]);
        final EditText field = dialog.findViewById(mail ? R.id.edCorreo : R.id.nuevoRegistro);
        // Prefilled with the stored value, which may be empty.
        field.setText(values()[position]);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText(getString(R.string.guardar));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = field.getText().toString().trim();
                if (mail && !value.equals("") && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    Toast.makeText(ActivitySOS.this, getString(R.string.sosmailerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty input skips both checks and is saved as "", which clears the row. A
                // phone is saved in its normalised form, not as typed, and an empty normalised
                // result is treated as invalid.
                if (!mail && !value.equals("")) {
                    value = NumberUtils.normalizeNumber(ActivitySOS.this, value);
                    if (value.equals("")) {
                        Toast.makeText(ActivitySOS.this, getString(R.string.sosphoneerror), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The dialog is closed before saving, so any wait shown by contactListener is not
                // covered by it.
                dialog.dismiss();
                save(position, value);
            }
        });
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setText(getString(R.string.cancelar));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The cases follow the order of LABELS; a position outside 0..5 writes nothing.
     */
    private void save(int position, String value) {
        String id = DeviceManager.SELECTED;
        switch (position) {
            case 0: ContactSync.saveEmail1(id, value); break;
            case 1: ContactSync.saveEmail2(id, value); break;
            case 2: ContactSync.saveEmail3(id, value); break;
            case 3: ContactSync.savePhone(id, value); break;
            case 4: ContactSync.saveEmergencyPhone(id, value); break;
            case 5: ContactSync.saveParentPhone(id, value); break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception here is swallowed: the screen stays open, but without live updates.
        try {
            ToolbarHelper.fixToolbarWidth(this);
            ContactSync.register(this, DeviceManager.SELECTED, true, contactListener);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on each pause stops updates while the screen is hidden, and onResume
        // registers again. Hiding the wait keeps it from staying over a paused screen.
        try {
            ContactSync.unregister(contactListener);
            loader.hideWait(true);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Back during a wait leaves the screen instead of only closing the wait.
     */
    @Override
    public void onBackPressedWhileWaiting() {
        finish();
    }
}
