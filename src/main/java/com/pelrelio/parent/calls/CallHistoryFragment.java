/*
 * Shows the call log saved for the device in DeviceManager.SELECTED and lets the user call a
 * number or add it to one of four number lists. The tabType a subclass sets in its constructor
 * picks the layout and which calls load. Loading runs only while visible: onResume sets visible
 * and posts refreshCalls to the UI thread, which rebuilds a CallLogStore and copies the chosen
 * subset into the calls list given to the adapter. The context menu disables entries for lists
 * that already hold the number, and its handlers add the number through SyncRunner, with
 * IncomingCallSync for list types 0–1 and OutgoingCallSync for 2–3.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.adapters.DataCallsCallback;
import com.pelrelio.parent.help.NumberUtils;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IncomingCallSync;
import com.pelrelio.sync.OutgoingCallSync;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncRunner;

import java.util.ArrayList;

public class CallHistoryFragment extends Fragment implements AdapterView.OnItemClickListener, DataCallsCallback {
    /**
     * Value 0 picks the all-calls layout and every call of types 1 to 6; subclasses set 1 (types 1
     * and 3 to 6) or 2 (type 2 only) in their constructors, before onCreateView and refreshCalls
     * read it. Any other value behaves like 0.
     */
    protected int tabType = 0;

    /**
     * Created on the first refreshCalls that finds an activity and reused afterwards; it is given
     * the calls list object, and refreshes refill that same object rather than assign a new one.
     */
    private CallsAdapter adapter = null;
    private ListView listView;
    /**
     * Replaced by a fresh instance, reread from settings, on each refresh while visible.
     */
    private CallLogStore store;
    /**
     * The context-menu code looks up the clicked row here by its adapter position.
     */
    ArrayList<DataCall> calls = new ArrayList<DataCall>();

    /**
     * True only between onResume and onPause; refreshCalls loads data only while it is set.
     */
    private boolean visible = false;

    /**
     * Guards the rebuild of store and calls in refreshCalls; nothing else here synchronizes on it.
     */
    private Object lock = new Object();

    /**
     * Number from the last callNumber call, kept so onRequestPermissionsResult can dial it once
     * permission for request code 100 is granted.
     */
    private String pendingNumber = "";
    /**
     * The back-stack listeners added in onCreate and onResume; onDestroy and onPause remove them.
     */
    private FragmentManager.OnBackStackChangedListener createdListener = null, resumedListener = null;
    /**
     * Places the call directly if the permission is held; otherwise it requests the permission and
     * stops. A call that fails to start shows the error toast.
     */
    private void callNumber(String number) {
        try {
            pendingNumber = number;
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is the one onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},100);
            } else {
                // ACTION_CALL with a tel: URI starts the call directly without waiting in the
                // dialer, which is why CALL_PHONE must be granted first.
                startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + number)));
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Layout for tabType 0 and for any value other than 1 or 2.
        int resId = R.layout.todas_llamadas;
        switch (tabType) {
            case 1:
                resId = R.layout.llamadas_entrantes;
                break;
            case 2:
                resId = R.layout.llamadas_salientes;
                break;
        }
        View view = inflater.inflate(resId, container, false);

        listView = view.findViewById(R.id.listaLlamadas);
        setToolbarIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        // Enables the context menu on long press; onItemClick opens the same menu on a plain tap.
        registerForContextMenu(listView);
        // Before the first onResume visible is still false, so this only creates the adapter and
        // click listener; rows load when onResume refreshes.
        refreshCalls();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty grantResults means the request was interrupted and is handled like a
                // denial; on a grant, callNumber checks again and now dials.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callNumber(pendingNumber);
                } else {
                    Toast.makeText(getActivity(), R.string.noLlamar, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void setToolbarIcon(Drawable mToolBarIcon) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_filtros, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // All four items are hidden, so only the remaining items of the inflated menu show on this
        // page.
        MenuItem item = menu.findItem(R.id.mnuMarked);
        item.setVisible(false);

        item = menu.findItem(R.id.mnuAdd);
        item.setVisible(false);

        item = menu.findItem(R.id.mnuDelete);
        item.setVisible(false);

        item = menu.findItem(R.id.mnuState);
        item.setVisible(false);
    }

    @Override
    public void onDataCallsLoaded(ArrayList<DataCall> calls) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false without handling the item unless this is the shown page: the host's pager
        // resumes only the current page, so the other pages leave the item to it.
        if (isResumed()) {
            // The menu comes from the list view registered in onCreateView, so its info is an
            // AdapterContextMenuInfo carrying the row position.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // Final so the callbacks below can use it; this is the number as stored in the row,
            // not the normalized form onCreateContextMenu compares.
            final String number = calls.get(info.position).getNumero();

            switch (item.getItemId()) {
                case R.id.mnuLlamar: {
                    // onCreateContextMenu already disables this item without the permission, so
                    // this check only matters if the permission changes while the menu is open.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Then just do a toast showing that needs permission to call
                        Toast.makeText(getActivity(), "Need call phone permission", Toast.LENGTH_SHORT).show();
                    } else {
                        callNumber(number);
                    }
                    // Returning true marks the selection as handled so it is not passed to other
                    // handlers.
                    return true;
                }

                case R.id.mnuAddToWhiteListEnt: {
                    try {
                        // If starting the work throws, nothing is shown and true is still
                        // returned.
                        SyncRunner.run(getContext(), new SyncCallback() {
                            @Override
                            public boolean onError() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // The list is built inside onSuccess so it reads the stored numbers
                                // at the time the work runs, not when the menu was opened.
                                CallNumberList list = new CallNumberList(getContext(), DeviceManager.SELECTED, 0);
                                IncomingCallSync.addNumber(DeviceManager.SELECTED, list, number);
                            }
                        });
                    } catch (Exception e) {
                    }
                    return true;
                }

                case R.id.mnuAddToBlackListEnt: {
                    try {
                        SyncRunner.run(getContext(), new SyncCallback() {
                            @Override
                            public boolean onError() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // Same flow as the previous case with list type 1, still through
                                // IncomingCallSync.
                                CallNumberList list = new CallNumberList(getContext(), DeviceManager.SELECTED, 1);
                                IncomingCallSync.addNumber(DeviceManager.SELECTED, list, number);
                            }
                        });
                    } catch (Exception e) {
                    }
                    return true;
                }

                case R.id.mnuAddToWhiteListSal: {
                    try {
                        SyncRunner.run(getContext(), new SyncCallback() {
                            @Override
                            public boolean onError() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // List types 2 and 3 go through OutgoingCallSync instead of
                                // IncomingCallSync.
                                CallNumberList list = new CallNumberList(getContext(), DeviceManager.SELECTED, 2);
                                OutgoingCallSync.addNumber(DeviceManager.SELECTED, list, number);
                            }
                        });
                    } catch (Exception e) {
                    }
                    return true;
                }

                case R.id.mnuAddToBlackListSal: {
                    try {
                        SyncRunner.run(getContext(), new SyncCallback() {
                            @Override
                            public boolean onError() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                // Same flow as the previous case with list type 3.
                                CallNumberList list = new CallNumberList(getContext(), DeviceManager.SELECTED, 3);
                                OutgoingCallSync.addNumber(DeviceManager.SELECTED, list, number);
                            }
                        });
                    } catch (Exception e) {
                    }
                    return true;
                }

                default:
                    // Items that are not from the call context menu get the default handling.
                    return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing visible makes later refreshCalls calls, such as those posted by
        // reloadCallsOnUi, skip loading until the next onResume.
        visible = false;
        ((ActivityCallHistory) getActivity()).setCurrentFragment(null);
        // Each onResume adds a new listener, so removing it here keeps at most one registered per
        // resume.
        getParentFragmentManager().removeOnBackStackChangedListener(resumedListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // mnuAdd and mnuDelete are hidden in onCreateOptionsMenu; returning true consumes them
        // without further action.
        if (itemId == R.id.mnuAdd) {
            return true;
        }

        if (itemId == R.id.mnuDelete) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The host is cast to ActivityCallHistory right after this, so the fragment only works in
        // that activity; it is told which page is current, and onPause clears that.
        super.onResume();
        ((ActivityCallHistory) getActivity()).setCurrentFragment(this);
        this.visible= true;
        // Goes through the UI thread like other reloads; visible is already true, so this load
        // fills the list.
        reloadCallsOnUi();

        getParentFragmentManager().addOnBackStackChangedListener(resumedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Finishes the host once the parent back stack becomes empty, for example after
                // its last entry is popped.
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        getParentFragmentManager().addOnBackStackChangedListener(createdListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getParentFragmentManager().getBackStackEntryCount() != 0) {
                    if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                        getActivity().finish();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getParentFragmentManager().removeOnBackStackChangedListener(createdListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // If anything below throws, the menu stays as built up to that point.
        MenuInflater inflater = getActivity().getMenuInflater();
        try {
            inflater.inflate(R.menu.menu_context_calls, menu);

            // Disabled rather than hidden, so the entry stays visible without CALL_PHONE.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                menu.findItem(R.id.mnuLlamar).setEnabled(false);
            }

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            DataCall call = calls.get(info.position);
            // Each CallNumberList stores normalizeNumber of its entries as display names, so the
            // row's number goes through the same function before comparing.
            String number = NumberUtils.normalizeNumber(getContext(), call.getNumero());

            // An empty normalized number skips all four checks and leaves every add entry enabled.
            if (!number.equals("") ) {
                // Each list type is loaded fresh from settings; a number found only in list 1, for
                // example, disables just mnuAddToBlackListEnt.
                CallNumberList list = new CallNumberList(getContext(), DeviceManager.SELECTED, 0);
                if (list.containsDisplayName(number)) {
                    MenuItem item = menu.findItem(R.id.mnuAddToWhiteListEnt);
                    item.setEnabled(false);
                }

                list = new CallNumberList(getContext(), DeviceManager.SELECTED, 1);
                if (list.containsDisplayName(number)) {
                    MenuItem item = menu.findItem(R.id.mnuAddToBlackListEnt);
                    item.setEnabled(false);
                }

                list = new CallNumberList(getContext(), DeviceManager.SELECTED, 2);
                if (list.containsDisplayName(number)) {
                    MenuItem item = menu.findItem(R.id.mnuAddToWhiteListSal);
                    item.setEnabled(false);
                }

                list = new CallNumberList(getContext(), DeviceManager.SELECTED, 3);
                if (list.containsDisplayName(number)) {
                    MenuItem item = menu.findItem(R.id.mnuAddToBlackListSal);
                    item.setEnabled(false);
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A plain tap opens the same context menu a long press does; failures are ignored.
            getActivity().openContextMenu(view);
        } catch (Exception e) {
        }
    }

    public void refreshCalls() {
        // Does nothing while detached, which is why reloadCallsOnUi can fall back to a direct
        // call.
        if (getActivity() != null) {
            // Set up once; later calls reuse the same adapter and listener.
            if (adapter == null) {
                adapter = new CallsAdapter(getActivity(), calls, 0);
                listView.setOnItemClickListener(this);
                listView.setAdapter(adapter);
            }

            if (visible) {
                synchronized (lock) {
                    // A new store rereads the saved log, already pruned to the last seven days by
                    // its constructor, so each refresh shows what is stored now.
                    store = new CallLogStore(getContext(), DeviceManager.SELECTED);
                    ArrayList<DataCall> dataCalls = null;
                    switch (tabType) {
                        case 1:
                            dataCalls = store.getNonOutgoingCalls();
                            break;
                        case 2:
                            dataCalls = store.getOutgoingCalls();
                            break;
                        default:
                            dataCalls = store.getAllCalls();
                            break;
                    }

                    // Refills the same list object the adapter was given instead of assigning a
                    // new one.
                    calls.clear();
                    for (DataCall dataCall : dataCalls) {
                        calls.add(dataCall);
                    }
                    // Tells the list view to rebuild its rows from the adapter.
                    adapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Callable from a background thread: with an activity, refreshCalls runs on its UI thread;
     * without one, the direct call returns at once because refreshCalls checks getActivity.
     */
    public void reloadCallsOnUi() {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCalls();
                    }
                });
            } else {
                refreshCalls();
            }
        } catch (Exception ignore) {
        }
    }
}
