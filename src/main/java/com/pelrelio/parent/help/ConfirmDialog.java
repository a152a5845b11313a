/*
 * Shows a modal yes/no dialog with the given message and reports the answer to a
 * PositiveNegativeCallback. Each call replaces any dialog still open. Each button closes the
 * dialog and clears the field before calling onPositive or onNegative.
 */
package com.pelrelio.parent.help;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;

public class ConfirmDialog {

    private AppCompatActivity activity;
    /**
     * Holds the dialog now on screen, or null; it is kept so that a new call can dismiss the older
     * one.
     */
    private Dialog dialog = null;

    public ConfirmDialog(AppCompatActivity activ) {
        activity = activ;
    }

    public void showConfirmDialog(String message, final PositiveNegativeCallback callback) {
        try {
            // An older dialog dismissed here never calls its callback.
            if(dialog != null) {
                dialog.dismiss();
            }
            dialog = new Dialog(activity);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so Back and outside touches do nothing; only the two buttons or a
            // new call close it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);

            TextView title = dialog.findViewById(R.id.txtTitulo);
            title.setText(R.string.confirm);
            TextView msg = dialog.findViewById(R.id.txtMsg);
            msg.setText(message);
            // The shared layout contains an input field that a confirmation does not use, so it is
            // hidden.
            EditText dato = dialog.findViewById(R.id.nuevoRegistro);
            dato.setVisibility(View.GONE);
            Button btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setText(activity.getString(R.string.si));
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The dialog is dismissed and the field cleared before the callback, so a
                        // callback that calls showConfirmDialog again finds no old dialog to
                        // dismiss.
                        dialog.dismiss();
                        dialog = null;
                        callback.onPositive();
                    } catch(Exception ex) {}
                }
            });

            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            btnCancel.setText(activity.getString(R.string.no));
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        dialog.dismiss();
                        dialog = null;
                        callback.onNegative();
                    } catch(Exception ex) {}
                }
            });
            dialog.show();
        } catch(Exception ex) {}
    }
}
