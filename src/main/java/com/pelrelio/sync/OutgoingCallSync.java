package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.CallNumberList;

import java.util.ArrayList;

/**
 * the allowed and blocked outgoing numbers of a child (co/{child}), read into the AppSettings
 * lists that CallNumberList loads
 */
public class OutgoingCallSync {
    private static CallListSync node = new CallListSync("out");

    public static void sync(Context context, String key, boolean firstLoad, SyncListener2 listener2) {
        node.register(context, key, firstLoad, listener2);
    }

    public static void cancel(SyncListener2 listener2) {
        node.unregister(listener2);
    }

    public static void addNumber(String key, CallNumberList list, String number) {
        node.addNumber(key, list, number);
    }

    public static void removeNumbers(String key, CallNumberList list, ArrayList<String> numbers) {
        node.removeNumbers(key, list, numbers);
    }
}
