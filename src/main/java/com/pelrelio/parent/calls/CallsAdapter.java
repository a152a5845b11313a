package com.pelrelio.parent.calls;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.ontab.R;

import java.util.ArrayList;

/**
 * One row per call. Mode 0 is the call history: an icon for the call type, the contact name (or
 * the number), the number, the date, time and duration. Mode 6 is a list of numbers to select:
 * callType holds the list type (even = allowed list, odd = blocked list) and accion the check box
 * (5 checked, 6 not).
 */
public class CallsAdapter extends ArrayAdapter<DataCall> {
    private int mode = 0;

    public CallsAdapter(Context context, ArrayList<DataCall> calls, int mode) {
        super(context, 0, calls);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataCall call = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_llamadas, parent, false);
        }
        ImageView imgLogo = convertView.findViewById(R.id.imgLogo);
        CheckedTextView txtNombre = convertView.findViewById(R.id.txtNombre);
        TextView txtNumero = convertView.findViewById(R.id.txtNumero);
        TextView txtFecha = convertView.findViewById(R.id.txtFecha);

        // A number with no matching contact has a null or empty name: the number then takes its place.
        boolean hasName = call.getNombre() != null && !call.getNombre().isEmpty();
        txtNombre.setText(hasName ? call.getNombre() : call.getNumero());
        txtNumero.setText(call.getNumero());
        txtNumero.setVisibility(hasName ? View.VISIBLE : View.GONE);

        if (mode == 6) {
            imgLogo.setImageResource(call.getTipoLlam() % 2 == 0 ? R.drawable.white_list : R.drawable.black_list);
            txtNombre.setCheckMarkDrawable(call.getAccion() == 5 ? R.drawable.ic_checkedbox : R.drawable.ic_checkbox);
            txtNombre.setChecked(call.getAccion() == 5);
            txtFecha.setVisibility(View.GONE);
        } else {
            imgLogo.setImageResource(getCallIcon(call.getTipoLlam()));
            txtNombre.setCheckMarkDrawable(null);
            txtFecha.setText(call.getFecha() + "  " + call.getHora() + "  " + getShowDuration(call.getDuracion()));
            txtFecha.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Call types as in CallLog.Calls: 1 incoming, 2 outgoing, 3 missed, 4 voicemail, 5 rejected,
     * 6 blocked.
     */
    private static int getCallIcon(int callType) {
        switch (callType) {
            case 2:
                return R.drawable.dialed_call;
            case 3:
                return R.drawable.missed_call;
            case 5:
            case 6:
                return R.drawable.no_call;
            default:
                return R.drawable.received_call;
        }
    }

    /**
     * The duration is stored in seconds; anything else is shown as it is.
     */
    private static String getShowDuration(String duration) {
        try {
            return DateUtils.formatElapsedTime(Long.parseLong(duration));
        } catch (Exception e) {
            return duration == null ? "" : duration;
        }
    }
}
