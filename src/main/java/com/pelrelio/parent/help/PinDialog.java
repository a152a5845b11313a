package com.pelrelio.parent.help;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;
import com.pelrelio.parent.AppSettings;

/**
 * Single PIN prompt per instance. mode selects the texts and the check; results arrive only
 * through StatusCallback.
 */
public class PinDialog {

    private AppCompatActivity activity;
    private Dialog dialog = null;

    public PinDialog(AppCompatActivity activ) {
        activity = activ;
    }

    public void showPinDialog(final int mode, final StatusCallback callback) {
        try {
            final AppSettings settings = AppSettings.getInstance(activity);
            if(dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(activity);
            // Kept separate so a window failure still lets the dialog be built.
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch(Exception ex) {
                Log.d("ActivityQueryPinDialog", ex.toString());
            }

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialogo_crearpin);

            TextView t = (TextView)dialog.findViewById(R.id.txtTitulo);
            t.setVisibility(View.GONE);

            final TextView msg = (TextView) dialog.findViewById(R.id.txtMsg);
            final Button btnOk = (Button)dialog.findViewById(R.id.btnOk);
            final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);

            // Modes outside 0–3 keep the layout's default texts and fall into the PIN-check branch
            // on OK.
            switch(mode) {
                case 0:
                    msg.setText(R.string.menspinpedir);
                    btnOk.setText(activity.getString(R.string.ok));
                    btnCancel.setText(activity.getString(R.string.no));
                    break;
                case 1:
                    msg.setText(R.string.menspinpediractual);
                    btnOk.setText(activity.getString(R.string.ok));
                    btnCancel.setText(activity.getString(R.string.no));
                    break;
                case 2:
                    msg.setText(R.string.mensnuevopin);
                    btnOk.setText(activity.getString(R.string.guardar));
                    btnCancel.setText(activity.getString(R.string.cancelar));
                    break;
                case 3:
                    msg.setText(R.string.menspinrep);
                    btnOk.setText(activity.getString(R.string.ok));
                    btnCancel.setText(activity.getString(R.string.no));
                    break;
            }

            final EditText pinField = (EditText)dialog.findViewById(R.id.nuevoRegistro);

            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The entry is read before dismiss; the field is cleared before the
                        // callback so the callback can reopen the prompt.
                        String pin = pinField.getText().toString();
                        dialog.dismiss();
                        dialog = null;
                        if(mode == 2 || mode == 3) {
                            // Only the length is tested here. An entry of exactly 4 characters
                            // goes to onError as the new PIN; anything else shows a toast and
                            // calls onStarted.
                            if (pin.length() == 4) {
                                String pin1 = pinField.getText().toString();
                                callback.onError(pin1);
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.pinerror2), Toast.LENGTH_SHORT).show();
                                callback.onStarted();
                            }
                        } else {
                            // Modes 0 and 1 check the stored PIN. A match calls onCancel; a
                            // mismatch shows a toast and calls onStarted.
                            if(settings.checkPin(pin)) {
                                callback.onCancel();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.pinerror), Toast.LENGTH_SHORT).show();
                                callback.onStarted();
                            }
                        }
                    } catch(Exception ex) {}
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        dialog = null;
                        // The No/Cancel button always reports through onSuccess, in every mode.
                        callback.onSuccess();
                    } catch(Exception ex) {}
                }
            });
            dialog.show();
        } catch(Exception ex) {}
    }
}
