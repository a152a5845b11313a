/*
 * Shows a non-cancelable loading dialog, counting requests so that nested waits share one dialog.
 * The first showWait builds the dialog and posts showTask to show it 400 ms later. hideWait lowers
 * the count and, at zero or when immediate is true, removes the pending show and dismisses the
 * dialog. A wait that ends within 400 ms is therefore never seen. While the dialog is shown, the
 * Back key goes to BackKeyListener.
 */
package com.pelrelio.parent.help;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;

public class WaitDialog {

    private AppCompatActivity activity;
    private Dialog waitDialog = null;
    /**
     * Created in the constructor on the calling thread's Looper, so the object has to be built on
     * a thread that has one, such as the main thread.
     */
    private Handler handler;
    private BackKeyListener listener;
    private int openCount = 0;

    /**
     * Shows the dialog only if it still exists when the delay ends.
     */
    private Runnable showTask = new Runnable() { public void run() {
        try {
            if(waitDialog != null)
                waitDialog.show();
        } catch (Exception ex) {}
        }
    };

    public WaitDialog(AppCompatActivity activ, BackKeyListener listener) {
        activity = activ;
        this.listener = listener;
        handler = new Handler();
    }

    public void showWait() {
        try {
            if(waitDialog == null) {
                waitDialog = new Dialog(activity);
                waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                waitDialog.setContentView(R.layout.dialog_waitnetwork);
                TextView msg = waitDialog.findViewById(R.id.txtMsg);
                msg.setText(activity.getString(R.string.mensDialogProgressLoad));
                waitDialog.setCanceledOnTouchOutside(false);
                // With Back and outside touches both disabled, only hideWait closes the dialog.
                waitDialog.setCancelable(false);
                waitDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                         KeyEvent event) {
                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (listener != null)
                                    listener.onBackPressedWhileWaiting();
                            }
                        } catch (Exception ex) {}
                        // Returns true for every key, so no key event reaches the dialog's default
                        // handling; only Back is passed on.
                        return true;
                    }
                });
                handler.postDelayed(showTask, 400);
            }
            // Raised on each call; only the first call while the field is null builds the dialog.
            openCount++;
        } catch(Exception ex) {
            // A failed build cancels any pending show and clears the field; the count is not
            // raised.
            handler.removeCallbacks(showTask);
            waitDialog = null;
        }
    }

    public void hideWait(boolean immediate) {
        try {
            // For example, two showWait calls give a count of 2. hideWait(false) leaves 1 and the
            // dialog stays; the next drops it to 0, removes any pending show and dismisses.
            openCount--;
            if(openCount <= 0 || immediate) {
                openCount = 0;
                handler.removeCallbacks(showTask);
                if(waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
            }
        } catch(Exception ex) {}
    }
}
