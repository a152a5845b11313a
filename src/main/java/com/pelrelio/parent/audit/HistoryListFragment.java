package com.pelrelio.parent.audit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.FilterHistoryAdapter;
import com.pelrelio.sync.BrowsingHistorySync;
import com.pelrelio.sync.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One list made from the internet history that the device in DeviceManager.SELECTED stored. mode 0
 * lists every entry with its duration, mode 1 only the blocked ones; subclasses may rank the
 * history instead through showHistory.
 */
public class HistoryListFragment extends Fragment {
    protected int mode = 0;
    protected ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.todas_llamadas, container, false);
        listView = view.findViewById(R.id.listaLlamadas);
        return view;
    }

    /**
     * On the history screen the resumed tab becomes the one that new sync data reloads.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ActivityInternetHistory)
            ((ActivityInternetHistory) getActivity()).setFragment(this);
        reloadIfResumed();
    }

    public void reloadIfResumed() {
        if (isResumed() && listView != null)
            showHistory(BrowsingHistorySync.getHistory(getContext(), DeviceManager.SELECTED));
    }

    /**
     * Newest first.
     */
    protected void showHistory(ArrayList<DataFilterHistory> history) {
        ArrayList<DataFilterHistory> rows = new ArrayList<>();
        for (DataFilterHistory entry : history)
            if (mode == 0 || entry.getTipoFiltro() != 0)
                rows.add(entry);
        Collections.sort(rows, Collections.<DataFilterHistory>reverseOrder());
        listView.setAdapter(new FilterHistoryAdapter(getContext(), rows, mode));
    }
}
