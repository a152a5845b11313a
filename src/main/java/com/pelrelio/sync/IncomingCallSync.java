package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.CallNumberList;

import java.util.ArrayList;

/**
 * the allowed and blocked incoming numbers of a child (ci/{child}), read into the AppSettings
 * lists that CallNumberList loads
 */
public class IncomingCallSync {
    private static CallListSync node = new CallListSync("in");

    public static void sync(Context context, String key, boolean firstLoad, NodeSyncListener nodeListener) {
        node.register(context, key, firstLoad, nodeListener);
    }

    public static void cancel(NodeSyncListener nodeListener) {
        node.unregister(nodeListener);
    }

    public static void addNumber(String key, CallNumberList list, String number) {
        node.addNumber(key, list, number);
    }

    public static void removeNumbers(String key, CallNumberList list, ArrayList<String> numbers) {
        node.removeNumbers(key, list, numbers);
    }
}
