/*
 * Shows one of four phone-number lists for the device in DeviceManager.SELECTED, chosen by mode:
 * incoming or outgoing, white or black. It lets the user mark numbers for removal or add new ones.
 * onCreateView and reloadAdapter load a CallNumberList into the calls list, and a CallsAdapter
 * shows it in the ListView. Row taps flip each DataCall's accion between 6 and 5, and
 * updateMenuItems then shows either the delete item or the add item. Removals go through a confirm
 * dialog, and additions come from typed input or the contact picker. Both are sent to
 * IncomingCallSync for modes 0 and 1, or to OutgoingCallSync for modes 2 and 3. The host must be
 * an ActivityConfCall, which holds this fragment as current while it is resumed.
 */
package com.pelrelio.parent.calls;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.adapters.ElementosAdapter;
import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.IncomingCallSync;
import com.pelrelio.sync.OutgoingCallSync;

import java.util.ArrayList;

/**
 * The fragment is its own row click listener, wired in reloadAdapter each time a new adapter is
 * set.
 */
public class CallListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Recomputed from scratch on every updateMenuItems call; true when at least one row has accion
     * 5.
     */
    private boolean hasSelection = false;
    // 0 = incoming whitelist, 1 = incoming blacklist, 2 = outgoing whitelist, 3 = outgoing blacklist
    protected int mode = 0;
    /**
     * These stay null until onCreateOptionsMenu runs, which is why updateMenuItems checks for
     * null.
     */
    private MenuItem saveMenuItem, deleteMenuItem, addMenuItem;
    /**
     * Set from onCreateView and read in onCreateOptionsMenu, so it is null until the view has been
     * created.
     */
    private Drawable saveIcon;
    /**
     * Replaced with a new instance on every reloadAdapter call, together with dataSource and
     * calls.
     */
    private CallsAdapter adapter;
    private CallNumberList dataSource;
    private ListView listView;
    /**
     * Shared with the adapter, so onItemClick changes accion values in place and the rows redraw
     * from the same objects.
     */
    private ArrayList<DataCall> calls;
    /**
     * Added in onCreate and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // close the activity once the back stack is empty
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Counted after each change, so popping the last entry finishes the host activity
                // instead of leaving it empty.
                int backStackEntryCount = getParentFragmentManager().getBackStackEntryCount();
                if (backStackEntryCount == 0)
                    getActivity().finish();
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the fragment manager from calling back into a destroyed fragment,
        // whose getActivity() could then be null.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Scans every row rather than tracking a count, so the result stays right after a reload. For
     * example, accion values 6, 5, 6 give hasSelection true, which shows delete and hides add; all
     * 6 gives the reverse.
     */
    private void updateMenuItems() {
        hasSelection = false;
        // accion 5 marks a number selected for removal
        for (DataCall call : calls) {
            if (call.getAccion() == 5) {
                hasSelection = true;
            }
        }


        // The local copy shadows the field and comes through the getter. It is null when the menu
        // has not been built yet, so both items are skipped.
        MenuItem deleteMenuItem = getDeleteMenuItem();
        if (deleteMenuItem != null) {
            // Resets the icon each time, replacing any other icon that onCreateOptionsMenu put on
            // this item.
            deleteMenuItem.setIcon(R.drawable.ic_remove_circle_black_24dp);
            deleteMenuItem.setEnabled(hasSelection);
            deleteMenuItem.setVisible(hasSelection);
        }

        MenuItem addMenuItem = getAddMenuItem();
        if (addMenuItem != null) {
            addMenuItem.setEnabled(!hasSelection);
            addMenuItem.setVisible(!hasSelection);
        }
    }

    /**
     * Sends nothing when no row has accion 5. Any exception from collecting or sending is caught
     * and dropped. The list is not rebuilt here.
     */
    private void submitSelected() {
        ArrayList<String> selected = null;
        try {
            selected = collectSelectedNumbers();
            if (selected.size() > 0) {
                switch (mode) {
                    case 3:
                    case 2:
                        // Modes 2 and 3 both use the outgoing sync, and the list type is carried
                        // by dataSource, which was built with the mode.
                        OutgoingCallSync.removeNumbers(DeviceManager.SELECTED, dataSource, selected);
                        break;
                    case 1:
                    case 0:
                        IncomingCallSync.removeNumbers(DeviceManager.SELECTED, dataSource, selected);
                        break;
                }
            }
        } catch (Exception e) {

        }


    }

    /**
     * Keeps the order of calls. For example, rows "111" (5), "222" (6) and "333" (5) give ["111",
     * "333"].
     */
    private ArrayList<String> collectSelectedNumbers() {
        ArrayList<String> toModify = new ArrayList<>();
        for (DataCall call : calls) {
            if (call.getAccion() == 5)
                toModify.add(call.getNumero());
        }
        return toModify;
    }

    /**
     * The number is passed on exactly as given. Callers strip dashes or trim spaces beforehand,
     * and a mode outside 0 to 3 sends nothing.
     */
    private void submitNumber(String number) {
        switch (mode) {
            case 3:
            case 2:
                OutgoingCallSync.addNumber(DeviceManager.SELECTED, dataSource, number);
                break;
            case 1:
            case 0:
                IncomingCallSync.addNumber(DeviceManager.SELECTED, dataSource, number);
                break;
        }
    }

    /**
     * Lets code off the main thread ask for a rebuild. If the fragment has no activity, the
     * resulting exception is caught and no reload happens.
     */
    public void reloadOnUiThread() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadAdapter();
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Modes 1 and 3 use the list id listaNegraLlamadas and modes 0 and 2 use listaBlancaLlamadas,
     * each in its own layout. Any mode value other than 1, 2 or 3 falls back to the incoming
     * whitelist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        switch (mode) {
            case 1:
                view = inflater.inflate(R.layout.entrantes_negras, container, false);
                listView = view.findViewById(R.id.listaNegraLlamadas);
                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 1);
                break;
            case 2:
                view = inflater.inflate(R.layout.salientes_blancas, container, false);
                listView = view.findViewById(R.id.listaBlancaLlamadas);
                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 2);
                break;
            case 3:
                view = inflater.inflate(R.layout.salientes_negras, container, false);
                listView = view.findViewById(R.id.listaNegraLlamadas);
                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 3);
                break;

            case 0:
            default:
                view = inflater.inflate(R.layout.entrantes_blancas, container, false);
                listView = view.findViewById(R.id.listaBlancaLlamadas);
                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 0);
                break;
        }
        // calls must be non-null before updateMenuItems runs on the next line; reloadAdapter then
        // loads it again.
        calls = dataSource.toCalls();

        updateMenuItems();
        // Only stored here; onCreateOptionsMenu applies it to the save item.
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        // Creates the adapter and attaches this fragment as the click listener, neither of which
        // exists before this call.
        reloadAdapter();
        return view;
    }

    /**
     * Request code 1 is the contact picker started from showAddNumberDialog. Other codes, and
     * results other than RESULT_OK, are ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            switch (reqCode) {
                case 1:
                    Cursor cursor = null;
                    ArrayList<String> numbers = new ArrayList<String>();
                    String tlfno = "";
                    try {
                        // getData() method will have the Content Uri of the selected contact

                        Uri uri = data.getData();

                        //Query the content uri
                        String lastPathSegment = uri.getLastPathSegment();
                        cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{lastPathSegment}, null);
                        if (cursor != null) {
                            int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            if (cursor.moveToFirst()) {
                                // Collects every number in cursor order, and tlfno is left holding
                                // the last one read.
                                while (cursor.isAfterLast() == false) {
                                    tlfno = cursor.getString(phoneIdx);
                                    numbers.add(tlfno);
                                    cursor.moveToNext();
                                }
                            }
                        }


                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        CharSequence[] phones = numbers.toArray(new String[numbers.size()]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.choosenumber));
                        builder.setItems(phones, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dashes are removed before sending, so "555-123-4567" becomes
                                // "5551234567".
                                String tlfno = phones[which].toString().replace("-", "");
                                submitNumber(tlfno);
                            }
                        });
                        Dialog alert = builder.create();

                        // With two or more numbers the user picks one from the list. With exactly
                        // one it is sent at once. With none, tlfno is still empty and only a toast
                        // appears.
                        if (numbers.size() > 1)
                            alert.show();
                        else {
                            if (!tlfno.isEmpty())
                                submitNumber(tlfno.replace("-", ""));
                            else
                                Toast.makeText(getActivity(), getString(R.string.nonumber), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }

    }

    public void setSaveIcon(Drawable saveIcon) {
        this.saveIcon = saveIcon;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating before the super call keeps this menu's items in place before anything the
        // superclass adds.
        inflater.inflate(R.menu.menu_filtros, menu);
        super.onCreateOptionsMenu(menu, inflater);


        menu.findItem(R.id.mnuCargar).setVisible(false);
        menu.findItem(R.id.mnuState).setVisible(false);
        menu.findItem(R.id.mnuMarked).setVisible(false);
        // setVisible returns the same MenuItem, so the hidden item itself is what gets stored.
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar).setVisible(false));

        setAddMenuItem(menu.findItem(R.id.mnuAdd));
        getAddMenuItem().setVisible(false);
        setDeleteMenuItem(menu.findItem(R.id.mnuDelete).setVisible(false));

        // With this setting on, the save item gets the icon from onCreateView and is enabled,
        // though it stays hidden.
        if (AppSettings.getInstance(getActivity()).getDisqueteLlamadasEnt()) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);

        }

        // This branch applies only when the setting equals 8.
        if (AppSettings.getInstance(getActivity()).getLlamadasBlancasEnt() == 8) {
            getDeleteMenuItem().setIcon(R.drawable.ic_dontremove_circle_black_24dp);
            getDeleteMenuItem().setEnabled(false);
            getDeleteMenuItem().setVisible(false);
        }

        // Recomputes the delete and add items from the current selection, replacing the delete
        // values set just above.
        updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mnuCargar is consumed with no action, so the superclass does not handle it.
        switch (item.getItemId()) {
            case R.id.mnuCargar:
                return true;
            case R.id.mnuAdd:
                onAddClicked();
                return true;

            case R.id.mnuDelete:
                // Reuses the new-entry layout as a yes/no confirm by hiding its text field.
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialogo_nuevoregistro);

                TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
                txtTitulo.setText(R.string.confirm);

                TextView txtMsg = dialog.findViewById(R.id.txtMsg);
                txtMsg.setText(R.string.areyousurenorm);

                EditText nuevoRegistro = dialog.findViewById(R.id.nuevoRegistro);
                nuevoRegistro.setVisibility(View.GONE);

                Button btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setText(getString(R.string.si));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the removals before closing; the rows stay marked until a reload
                        // rebuilds calls.
                        submitSelected();
                        dialog.dismiss();
                    }
                });
                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                btnCancel.setText(getString(R.string.no));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActivityConfCall) getActivity()).setCurrentFragment(this);
        // Reloads on every resume so changes made while the fragment was hidden show up.
        reloadOnUiThread();

    }

    @Override
    public void onPause() {
        super.onPause();
        ((ActivityConfCall) getActivity()).setCurrentFragment(null);
    }

    public void setAddMenuItem(MenuItem addMenuItem) {
        this.addMenuItem = addMenuItem;
    }

    public void setDeleteMenuItem(MenuItem deleteMenuItem) {
        this.deleteMenuItem = deleteMenuItem;
    }

    public void setSaveMenuItem(MenuItem saveMenuItem) {
        this.saveMenuItem = saveMenuItem;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Value 6 becomes 5 (selected), and any other value, including 5, becomes 6. So two taps
        // on the same row return it to unselected.
        if (calls.get(position).getAccion() == 6) {
            calls.get(position).setAccion(5);
        } else {
            calls.get(position).setAccion(6);
        }
        // The adapter holds the same list, so a notify is enough to redraw the changed row.
        adapter.notifyDataSetChanged();

        updateMenuItems();
    }

    public void onAddClicked() {

        showAddNumberDialog();
    }

    /**
     * Builds a new CallNumberList each time rather than reusing dataSource, so the rows come fresh
     * from the source. It requires listView, which onCreateView sets.
     */
    public void reloadAdapter() {
        switch (mode) {
            case 1:

                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 1);
                break;
            case 2:

                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 2);
                break;
            case 3:

                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 3);
                break;

            case 0:
            default:

                dataSource = new CallNumberList(getContext(), DeviceManager.SELECTED, 0);
                break;
        }
        calls = dataSource.toCalls();

        // A new adapter is made per reload, so onItemClick always notifies the adapter that is
        // showing the current calls.
        adapter = new CallsAdapter(getActivity(), calls , 6);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);

        listView.setAdapter(adapter);

        updateMenuItems();
    }


    /**
     * Position 0 of the chooser is typed entry and position 1 is the contact picker. Any other
     * position does nothing.
     */
    public void showAddNumberDialog() {


        final Dialog choiceDialog = new Dialog(getContext());
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        choiceDialog.setContentView(R.layout.dialog_geo_list);

        ArrayList<Elementos> elementos = new ArrayList<>();
        elementos.add(new Elementos(getContext().getString(R.string.agregarnewtlfno), R.drawable.ic_person_add_black_24dp, 2));
        elementos.add(new Elementos(getContext().getString(R.string.tlfnoagenda), R.drawable.ic_contact_phone_black_24dp, 2));
        final ListView lv = choiceDialog.findViewById(R.id.lv);
        ArrayAdapter<Elementos> adapter = new ElementosAdapter(getActivity(), elementos);

        lv.setAdapter(adapter);
        // without contacts permission the address book entry is marked as unavailable
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The entry stays in the list; its count is changed and the adapter is told to redraw.
            elementos.get(1).setCount(11);
            adapter.notifyDataSetChanged();

        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        choiceDialog.dismiss();
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialogo_nuevotlfno);

                        TextView txtTitulo = dialog.findViewById(R.id.txtTitulo);
                        txtTitulo.setVisibility(View.GONE);

                        TextView txtMsg = dialog.findViewById(R.id.txtMsg);
                        txtMsg.setText(R.string.nuevotlfno);

                        final EditText nuevoRegistro = dialog.findViewById(R.id.nuevoRegistro);


                        Button btnOk = dialog.findViewById(R.id.btnOk);
                        btnOk.setText(getString(R.string.guardar));
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Surrounding spaces are trimmed. An empty entry closes this
                                // dialog and reopens the chooser instead of sending anything.
                                String tlfno = nuevoRegistro.getText().toString().trim();
                                if (tlfno.length() > 0) {
                                    submitNumber(tlfno);
                                    dialog.dismiss();
                                } else {
                                    dialog.dismiss();
                                    showAddNumberDialog();
                                }

                            }
                        });
                        Button btnCancel = dialog.findViewById(R.id.btnCancel);
                        btnCancel.setText(getString(R.string.cancelar));
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                        break;


                    case 1:
                        // Permission is checked again on tap and is not requested here. Without it
                        // the chooser stays open and nothing else happens.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                            choiceDialog.dismiss();
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                            // The picker returns a contact URI whose last segment onActivityResult
                            // uses as the contact id.
                            contactPickerIntent.setType("vnd.android.cursor.dir/contact");

                            // Request code 1 must match the case handled in onActivityResult.
                            startActivityForResult(contactPickerIntent, 1);
                        }
                        break;

                }
            }
        });
        // The chooser stays open until one of its actions dismisses it.
        choiceDialog.show();
    }

    public MenuItem getAddMenuItem() {
        return addMenuItem;
    }

    public MenuItem getDeleteMenuItem() {
        return deleteMenuItem;
    }

    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    /**
     * Returns the drawable stored by onCreateView; null before the view exists.
     */
    public Drawable getSaveIcon() {
        return saveIcon;
    }
}
