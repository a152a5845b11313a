/*
 * Asks for a PIN in a modal dialog and reports the outcome to a StatusCallback. The mode picks the
 * message and button texts. Modes 0 and 1 verify the entry with AppSettings.checkPin, while 2 and
 * 3 return any 4-character entry as a new PIN. Each button dismisses the dialog and nulls the
 * field before one callback method runs, so a callback can open the next step through the same
 * object. A new call dismisses any dialog still open without calling back.
 */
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

public class PinDialog {

    private AppCompatActivity activity;
    private Dialog dialog = null;

    public PinDialog(AppCompatActivity activ) {
        activity = activ;
    }

    /**
     * Modes outside 0 to 3 keep the layout's own texts, and on OK they take the checkPin branch
     * like modes 0 and 1.
     */
    public void showPinDialog(final int mode, final StatusCallback callback) {
        try {
            // Read once per call and captured by the OK handler for checkPin.
            final AppSettings settings = AppSettings.getInstance(activity);
            if(dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(activity);
            // Has its own try, so a failure to set the background is only logged and the dialog is
            // still built.
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch(Exception ex) {
                Log.d("ActivityQueryPinDialog", ex.toString());
            }

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the dialog closes only through its buttons or a new call.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialogo_crearpin);

            // The title view is hidden; the message carries the prompt.
            dialog.findViewById(R.id.txtTitulo).setVisibility(View.GONE);

            final TextView msg = dialog.findViewById(R.id.txtMsg);
            final Button btnOk = dialog.findViewById(R.id.btnOk);
            final Button btnCancel = dialog.findViewById(R.id.btnCancel);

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

            // The layout's input field serves as the PIN entry.
            final EditText pinField = dialog.findViewById(R.id.nuevoRegistro);

            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // For example, in mode 3 the entry 1234 has length 4 and is passed to
                        // onNewPin. In mode 0 the same entry reaches onPinAccepted only if
                        // checkPin returns true.
                        String pin = pinField.getText().toString();
                        dialog.dismiss();
                        dialog = null;
                        if(mode == 2 || mode == 3) {
                            // Only the length is tested here. An entry of exactly 4 characters
                            // goes to onNewPin as the new PIN; anything else shows a toast and
                            // calls onRejected.
                            if (pin.length() == 4) {
                                callback.onNewPin(pinField.getText().toString());
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.pinerror2), Toast.LENGTH_SHORT).show();
                                callback.onRejected();
                            }
                        } else {
                            // Modes 0 and 1 check the stored PIN. A match calls onPinAccepted; a
                            // mismatch shows a toast and calls onRejected.
                            if(settings.checkPin(pin)) {
                                callback.onPinAccepted();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.pinerror), Toast.LENGTH_SHORT).show();
                                callback.onRejected();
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
                        // The No/Cancel button always reports through onCancelled, in every mode.
                        callback.onCancelled();
                    } catch(Exception ex) {}
                }
            });
            dialog.show();
        } catch(Exception ex) {}
    }
}
