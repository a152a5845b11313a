/*
 * Reacts to connectivity broadcasts. When the device is online, it reconnects the chat service if
 * sync is ready and the service exists; otherwise it schedules a sync job five seconds later on
 * the main looper. Going offline is only logged.
 */
package com.pelrelio.familychat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.sync.JobService;
import com.pelrelio.sync.SyncManager;

// ====================== ESCUCHAR CAMBIOS EN LA CONNECTIVIDAD DE DATOS/RED
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Application context kept for syncTask, which runs later, outside any receiver call; each
     * checkChanges sets it before scheduling anything.
     */
    private static Context appContext = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            try {
                JobService.enqueueWork(appContext, new Intent());
            }
            catch (Exception ex) { }

        }

    };

    public static void checkChanges(Context context) {
        try {
            appContext = context.getApplicationContext();
            if (isOnline(context)) {
                if (SyncManager.getIfReady(context) != null) {
                    FriendChatService chatService = FriendChatService.getInstance(context);
                    if (chatService != null) {
                        chatService.reconnect();
                    } else {
                        // Removing the task before posting it makes a burst of broadcasts within
                        // five seconds collapse into one enqueued job.
                        handler.removeCallbacks(syncTask);
                        handler.postDelayed(syncTask, 5000);
                    }
                } else {
                    handler.removeCallbacks(syncTask);
                    handler.postDelayed(syncTask, 5000);
                }
            } else {

                Log.e("CONEX", "FAILED");
            }
        }
        catch (Exception e) { }

    }

    /**
     * Any failure, including a missing connectivity service, is reported as offline.
     */
    public static boolean isOnline(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            ret = (netInfo != null && netInfo.isConnected());
        } catch (Exception ex) {
        }
        return ret;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // checkChanges can also be called directly with any context, since it takes the
        // application context from it.
        checkChanges(context);
    }
}
