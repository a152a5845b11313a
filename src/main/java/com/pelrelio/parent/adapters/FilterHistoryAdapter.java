/*
 * Binds DataFilterHistory records to list rows. Each row shows the URL (or a fallback value when
 * the URL is empty), a start date and, only in mode 0, a duration. The mode is set at construction
 * and can be changed with setMode, which affects rows drawn afterwards.
 */
package com.pelrelio.parent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.audit.DataFilterHistory;

import java.util.ArrayList;

public class FilterHistoryAdapter extends ArrayAdapter<DataFilterHistory> {
    private int mode = 0;

    public FilterHistoryAdapter(@NonNull Context context, @NonNull ArrayList<DataFilterHistory> dataFilterHistory, int mode) {
        // Layout resource 0 is passed because getView inflates listamenu_filtro itself.
        super(context, 0, dataFilterHistory);
        setMode(mode);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DataFilterHistory dataFilterHistory = getItem(position);
        // Recycled rows are reused as they are, so every view is set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_filtro, parent, false);
        }

        CheckedTextView checkedTextView = convertView.findViewById(R.id.txtUrl);
        // An empty URL falls back to getValbloq; the URL itself must be non-null for equals to be
        // called.
        String short_value = !dataFilterHistory.getUrl().equals("") ? dataFilterHistory.getUrl() : dataFilterHistory.getValbloq();
        checkedTextView.setText(short_value);

        checkedTextView = convertView.findViewById(R.id.txtFechaInicio);
        checkedTextView.setText(dataFilterHistory.getShowStartDate(getContext()));

        TextView textView = convertView.findViewById(R.id.txtDuracion);
        // Any non-zero mode hides the duration. Visibility is set in both branches because a
        // recycled row may carry the other state.
        if (mode != 0) {
            textView.setVisibility(View.GONE);
        } else {
            String text = dataFilterHistory.getShowDuration();
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }

        return convertView;
    }
}
