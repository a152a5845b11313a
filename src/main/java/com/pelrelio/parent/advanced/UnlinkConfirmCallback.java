/*
 * Runs once SyncRunner succeeds after the unlink OK. It shows the activity's loader and calls
 * ParentCloud.unlinkDevice with the stored lastParent flag and a delete-user flag that is true
 * only when the box was offered and is ticked now. The result goes to UnlinkResultCallback.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.sync.DeviceManager;
import com.pelrelio.sync.ParentCloud;
import com.pelrelio.sync.SyncCallback;

class UnlinkConfirmCallback implements SyncCallback {
    final UnlinkClickListener clickListener;

    UnlinkConfirmCallback(UnlinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onError() {
        return false;
    }

    @Override
    public void onSuccess() {
        this.clickListener.activity.loader.showWait();
        boolean flagDeleteUser = (this.clickListener.showDeleteUser == true
          && this.clickListener.deleteBox.isChecked() == true);
        ParentCloud.unlinkDevice(
          this.clickListener.activity,
          DeviceManager.SELECTED,
          this.clickListener.lastParent,
          "",
          false,
          flagDeleteUser,
          new UnlinkResultCallback(this));
    }
}
