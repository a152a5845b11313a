/*
 * Shows one cancelable message dialog at a time and counts how many callers have asked for it. The
 * first showMessage builds and shows the dialog. Later calls made while it is open only raise
 * openCount and do not change the text. hideMessage lowers the count and closes the dialog when
 * the count reaches zero, or at once when immediate is true.
 */
package com.pelrelio.parent.help;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;

public class MessageDialog {

    private AppCompatActivity activity;
    private Dialog dialog = null;
    /**
     * Counts showMessage calls not yet matched by a hideMessage.
     */
    private int openCount = 0;

    public MessageDialog(AppCompatActivity activ) {
        activity = activ;
    }

    public void showMessage(String message) {
        try {
            // If a dialog is already open, the new message is not shown.
            if(dialog == null) {
                dialog = new Dialog(activity);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_message);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                TextView msg = dialog.findViewById(R.id.txtMsg);
                msg.setText(message);
                Button btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The OK button forces the close whatever the count.
                        hideMessage(true);
                    }
                });

                // Back or an outside touch dismisses without hideMessage; clearing the field and
                // the count here lets the next showMessage build a new dialog. The listener runs
                // later, so it leaves alone a newer dialog already in the field.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (MessageDialog.this.dialog == dialog) {
                                MessageDialog.this.dialog = null;
                                openCount = 0;
                            }
                        } catch (Exception ex) {}
                    }
                });

                dialog.show();
        }
            // Raised on every successful call, including calls that reuse the open dialog.
            openCount++;
        } catch(Exception ex) {
            // A failed build clears the field so the next call starts fresh, and openCount is not
            // raised.
            dialog = null;
        }
    }


    public void hideMessage(boolean immediate) {
        try {
            // For example, two showMessage calls give a count of 2. hideMessage(false) leaves 1
            // and the dialog stays; a second call drops it to 0 and dismisses. Resetting to 0 also
            // cancels any surplus hides that pushed the count below zero.
            openCount--;
            if(openCount <= 0 || immediate) {
                openCount = 0;
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch(Exception ex) {}
    }
}
