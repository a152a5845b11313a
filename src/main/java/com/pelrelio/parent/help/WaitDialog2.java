/*
 * Reference-counted wait dialog: each show call adds one to a count, each hide call removes one,
 * and the dialog closes when the count returns to zero or on a forced hide. The dialog is built on
 * the first show but displayed only after a 400 ms delay, so a hide that comes sooner cancels it
 * before it appears.
 */
package com.pelrelio.parent.help;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.ontab.R;

public class WaitDialog2 {

    private Dialog dialog = null;
    private AppCompatActivity activity;
    /**
     * Number of show calls not yet matched by a hide; e.g. show, show, hide leaves 1 and the
     * dialog stays.
     */
    private int count = 0;
    private BackKeyListener listener;
    private Handler handler;

    public WaitDialog2(AppCompatActivity a,BackKeyListener key) {
        activity = a;
        listener = key;
        // Created on the constructing thread, so the delayed show runs on that thread's looper,
        // which must exist.
        handler = new Handler();
    }

    public void show() {

        try {
            if (dialog == null) {

                dialog = new Dialog(activity);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_waitnetwork);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                try {
                    if (keyCode==KeyEvent.KEYCODE_BACK) {
                        if (listener != null)
                        listener.onBackPressedWhileWaiting();
                    }
                    } catch (Exception ex) {
                    }

                    // Every key is consumed; the back key only reaches the listener and never
                    // closes the dialog.
                    return true;
                }
                });
                handler.postDelayed(showRunnable,400);
            }
            ++count;
        } catch (Exception ex) {
            // ++count was skipped, so a failed build is not counted; the pending show is removed
            // and the dialog discarded.
            handler.removeCallbacks(showRunnable);
            dialog = null;
        }
    }

    // force=true closes the dialog regardless of how many show() calls are still pending

    public void hide(boolean force) {
        try {
            // The decrement runs before force is checked; an extra hide at count 0 gives -1, which
            // still resets the count to 0.
            if (--count<=0 || force==true) {
                count = 0;
                handler.removeCallbacks(showRunnable);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    private Runnable showRunnable = new Runnable() {
        public void run() {
            try {
                // The dialog may have been dismissed and cleared before the delay ran out.
                if (dialog!=null)
                    dialog.show();
            } catch (Exception ex) {
            }
        }
    };

}
