/*
 * Receives the unlink result. Either outcome calls refreshFromServer, which reloads the parent
 * list and, if none remain, starts the poll that clears settings and closes the screen. Success
 * first clears FriendChatService notifications and ignores any exception from doing so.
 */
package com.pelrelio.parent.advanced;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.sync.ParentCloud;

class UnlinkResultCallback implements ParentCloud.SimpleCallback  {
    final UnlinkConfirmCallback confirmCallback;

    UnlinkResultCallback(UnlinkConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onFailure() {
        this.confirmCallback.clickListener.activity.refreshFromServer();
    }

    @Override
    public void onSuccess() {
        try {
            FriendChatService service = FriendChatService.getInstance(confirmCallback.clickListener.activity);
            if (service != null) service.clearNotifications();
        } catch (Exception se) {
        }
        this.confirmCallback.clickListener.activity.refreshFromServer();
    }
}
