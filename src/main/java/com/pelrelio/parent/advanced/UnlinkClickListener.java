/*
 * Handles OK on the unlink dialog built by showUnlinkChildDialog. It keeps the activity, the
 * dialog and the delete-user checkbox, plus the showDeleteUser and lastParent flags fixed when
 * that dialog opened. onClick closes the dialog and starts SyncRunner with an
 * UnlinkConfirmCallback that reads these fields.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.pelrelio.sync.SyncRunner;

class UnlinkClickListener implements View.OnClickListener {
    final AdvancedChildActivity activity;
    final Dialog dialog;
    final boolean showDeleteUser;
    final CheckBox deleteBox;
    final boolean lastParent;

    UnlinkClickListener(AdvancedChildActivity activity,
                        Dialog dialog,
                        boolean showDeleteUser,
                        CheckBox deleteBox,
                        boolean lastParent) {
        this.activity = activity;
        this.dialog = dialog;
        this.showDeleteUser = showDeleteUser;
        this.deleteBox = deleteBox;
        this.lastParent = lastParent;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        SyncRunner.run(this.activity, new UnlinkConfirmCallback(this));
    }
}
