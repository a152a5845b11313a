package com.pelrelio.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Vector;

/**
 * the parent's signed-in account; listeners hear onConnected after every sign-in and onDisconnected
 * after a sign-out or a failed sign-in that has no callback
 */
public class SessionStore {
    private static Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();

    public static void init(Context context) {
        SyncRunner.init(context);
    }

    /** a new listener also hears the current state, soon after, on the main thread */
    public static void addListener(Context context, final ConnectionListener listener) {
        init(context);
        if (!listeners.contains(listener))
            listeners.addElement(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!listeners.contains(listener))
                    return;
                if (isActive())
                    listener.onConnected();
                else
                    listener.onDisconnected();
            }
        });
    }

    public static void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public static boolean isActive() {
        return FirebaseAuth.getInstance().getUid() != null;
    }

    /** the uid of the signed-in account, "" when signed out */
    public static String getUserId() {
        String uid = FirebaseAuth.getInstance().getUid();
        return uid == null ? "" : uid;
    }

    /** the mail of the signed-in account, "" when signed out */
    public static String getAccount() {
        String mail = FirebaseAuth.getInstance().getEmail();
        return mail == null ? "" : mail;
    }

    public static void start(Context context, String account, String secret) {
        startWithCallback(context, account, secret, null);
    }

    /**
     * signs in; a given callback gets onSuccess or onError, and the listeners hear the sign-in
     */
    public static void startWithCallback(Context context, String account, String secret, final SyncCallback callback) {
        init(context);
        FirebaseAuth.getInstance().signIn(account, secret)
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                if (callback != null)
                    callback.onSuccess();
                notifyListeners(true);
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onError();
                else
                    notifyListeners(false);
            }
        });
    }

    public static void deactivate() {
        FirebaseAuth.getInstance().signOut();
        notifyListeners(false);
    }

    private static void notifyListeners(boolean connected) {
        try {
            // a copy, since a listener may leave while it is told
            for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
                if (connected)
                    listener.onConnected();
                else
                    listener.onDisconnected();
            }
        }
        catch(Exception ex) {
        }
    }
}
