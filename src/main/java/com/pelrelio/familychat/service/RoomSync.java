package com.pelrelio.familychat.service;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.sync.SessionStore;

import java.util.HashMap;
import java.util.Map;

/**
 * writes the signed-in user's own chat node; FriendChatService reads it back into ChatDatabase
 * before the callback runs
 */
public class RoomSync {

    /**
     * the user's chat name, in the public profile (my/{uid}/na, which other users watch) and in
     * the chat node (mn/{uid}/da/na), in one update
     */
    public static void setRoomName(String name, final ChatCallback callback) {
        String uid = SessionStore.getUserId();
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put(FirebasePaths.userNamePath(uid), name);
        updates.put(FirebasePaths.userDetailsPath(uid), name);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates)
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                callback.onSuccess();
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure();
            }
        });
    }
}
