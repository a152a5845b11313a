package com.pelrelio.familychat.service;

import com.pelrelio.sync.SessionStore;
import com.pelrelio.sync.SyncRunner;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * @description Family chat Firebase node paths and references.
 *
 * Layout:
 *   my/{uid}/
 *   mn/{uid}/da/
 *   mn/{uid}/ms/
 */
public class FirebasePaths extends SyncRunner {

    /** Returns "my/{uid}/" */
    public static String userPath(String uid) {
        return "my/" + uid + "/";
    }

    /** Returns a DatabaseReference to "my/{uid}/" */
    public static DatabaseReference userRootRef(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("my/" + uid + "/");
    }

    /** Returns a DatabaseReference to "my/{currentUserId}/" */
    public static DatabaseReference currentUserRef() {
        return userRootRef(SessionStore.getUserId());
    }

    /** Returns "my/{uid}/na" (name property) */
    public static String userNamePath(String uid) {
        return "my/" + uid + "/na";
    }

    /** Returns "mn/{uid}/" */
    public static String memberPath(String uid) {
        return "mn/" + uid + "/";
    }

    /** Returns "mn/{uid}/da/na" */
    public static String userDetailsPath(String uid) {
        return "mn/" + uid + "/da/na";
    }

    /** Returns "my/{uid}/" */
    public static String userRootPath(String uid) {
        return "my/" + uid + "/";
    }

    /** Returns a DatabaseReference to "mn/{uid}/da" (details node) */
    public static DatabaseReference userDetailsRef(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("mn").child(uid).child("da");
    }

    /** Returns a DatabaseReference to "mn/{uid}/ms" (messages node) */
    public static DatabaseReference userMessagesRef(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("mn").child(uid).child("ms");
    }

    /** Returns "my/{currentUserId}/" for the logged-in user */
    public static String currentUserPath() {
        return userPath(SessionStore.getUserId());
    }

}
