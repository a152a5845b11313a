package com.pelrelio.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * queues the background sync job: on the main looper it brings up the shared SyncManager, which
 * re-attaches the listeners when a session exists
 */
public class JobService {

    public static void enqueueWork(final Context context, Intent work) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SyncManager.init(appContext);
            }
        });
    }
}
