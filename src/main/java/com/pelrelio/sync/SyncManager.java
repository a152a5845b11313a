/*
 * Coordinates the app's sync layer through one shared instance. It starts the session store and
 * sync runner, and it creates or releases the chat service. It also adds or removes the device,
 * activation, activity and locale sync listeners as the session connects or disconnects. init and
 * getIfReady create and check the instance under FriendChatService.instanceLock. Data changes from
 * the sync listeners update the device list and are passed on to SyncListener instances, whose
 * calls are posted to the main thread 100 ms later. A separate HandlerThread is started lazily for
 * background tasks and torn down on disconnect.
 */
package com.pelrelio.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelrelio.familychat.service.FriendChatService;
import com.pelrelio.parent.AppSettings;
import com.pelrelio.parent.help.NetworkMonitor;
import com.pelrelio.parent.register.SplashPhoneKid;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class SyncManager {
    private static SyncManager instance;
    private static FriendChatService chatService;
    private static Context appContext;
    /**
     * Decides whether refreshDevices wipes local data when no devices remain; setSuppressed stores
     * it inverted.
     */
    private static boolean suppressed = false;
    /**
     * Set by finishLink once local data has been wiped; read through isUnlinked.
     */
    private static boolean unlinked = false;
    /**
     * True between startListening and stopListening; ensureRunning checks it.
     */
    private static boolean running = false;
    /**
     * A Vector plus explicit synchronized blocks guards iteration while listeners are added or
     * removed.
     */
    private Vector<SyncListener> listeners = new Vector<>();
    /**
     * Handler of workThread; null until startWorker runs and again after stopWorker. Guarded by
     * workLock.
     */
    private Handler workHandler = null;
    private Object workLock = new Object();
    private Handler mainHandler;
    private HandlerThread workThread = null;

    /**
     * Session connection events: connecting resumes the sync listeners, and disconnecting stops
     * them and the worker thread. Both find the instance through getIfReady, so nothing happens
     * before init has created one.
     */
    private ConnectionListener connectionCallback = new ConnectionListener() {
        @Override
        public void onConnected() {
            try {
                SyncManager manager = getIfReady(appContext);
                if (manager != null) {
                    manager.startListening();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onDisconnected() {
            try {
                SyncManager manager = getIfReady(appContext);
                if (manager != null) {
                    manager.stopListening();
                }
                stopWorker();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Relays online changes from NetworkMonitor to every SyncListener.
     */
    private com.pelrelio.parent.help.ConnectionListener networkCallback = new com.pelrelio.parent.help.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean online) {
            try {
                dispatchConnectionChange(online);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Used for DeviceSync: a device data change recomputes the device list, possibly wiping data
     * when suppressed is true and none remain, then tells listeners to refresh.
     */
    private NodeSyncListener refreshListener = new NodeSyncListener(){

        @Override
        public void onSaveStarted() {

        }

        @Override
        public void onSyncCancelled() {

        }

        @Override
        public void onSaveFinished() {

        }

        @Override
        public void onDataChanged() {
            refreshDevices(suppressed);
            notifyRefresh();
        }
    };
    /**
     * Used for activation settings and activity sync: changes only trigger a listener refresh.
     */
    private NodeSyncListener reloadListener = new NodeSyncListener(){

        @Override
        public void onSaveStarted() {

        }

        @Override
        public void onSyncCancelled() {

        }

        @Override
        public void onSaveFinished() {

        }

        @Override
        public void onDataChanged() {
            notifyRefresh();
        }
    };
    /**
     * Registered with LocaleSync; ignores every event.
     */
    private NodeSyncListener idleListener = new NodeSyncListener(){

        @Override
        public void onSaveStarted() {

        }

        @Override
        public void onSyncCancelled() {

        }

        @Override
        public void onSaveFinished() {

        }

        @Override
        public void onDataChanged() {

        }
    };

    /**
     * SessionStore is initialised before it is queried or given a listener. With an active session
     * the listeners start and a chat service is reused or created. Otherwise the listeners are
     * removed and any existing chat service is released.
     */
    public SyncManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        try {
            SyncManager.appContext = context;
            SessionStore.init(appContext);
            SyncRunner.start(context);
            new DeviceManager(context);
            SessionStore.addListener(appContext, connectionCallback);
            if (SessionStore.isActive()) {
                startListening();
                chatService = FriendChatService.getInstanceQuiet(context);
                if (chatService == null) {
                    chatService = new FriendChatService(context);
                }
            } else {
                stopListening();
                chatService = FriendChatService.getInstanceQuiet(context);
                if (chatService != null) {
                    chatService.release();
                    chatService = null;
                }
            }
            NetworkMonitor.register(appContext);
            // Set only after the setup above completes without throwing.
            instance = this;
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns null after sending the user to SplashPhoneKid in a fresh, cleared task and finishing
     * the activity; callers have to stop on null.
     */
    public static SyncManager getInstance(Activity activity) {
        SyncManager manager = getIfReady(activity);

        if (manager == null) {
            Intent intent = new Intent(activity, SplashPhoneKid.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            return null;
        }
        return manager;
    }

    /**
     * When an instance exists this only re-checks the chat service. If ensureService returns null,
     * instance is cleared and the next init builds a new one.
     */
    public static void init(Context context) {
        synchronized (FriendChatService.instanceLock) {
            try {
                if (instance == null) {
                    instance = new SyncManager(context);
                } else {
                    instance = instance.ensureService();
                }
            } catch (Exception e) {
                instance = null;
            }
        }

    }

    /**
     * Returns the instance after making sure its chat service exists, or null if there is no
     * instance or the service could not be obtained. On an unexpected exception it also schedules
     * JobService work.
     */
    public static SyncManager getIfReady(Context context) {
        synchronized (FriendChatService.instanceLock) {
            try {
                if (instance == null) {
                    return null;
                }
                return instance.ensureService();
            } catch (Exception e) {
                reset();
                JobService.enqueueWork(context, new Intent());
                return null;
            }
        }
    }

    /**
     * Each listener call is posted to the main thread with a 100 ms delay, so it runs outside the
     * listeners lock and after this method returns.
     */
    private void dispatchConnectionChange(final boolean online) {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> items = listeners.elements();

                while (items.hasMoreElements()) {
                    final SyncListener listener = items.nextElement();
                    postTask(new Runnable() {
                        public void run() {
                            listener.onConnectionChanged(online);
                        }
                    }, 100);
                }
            }
        } catch (Exception exception) {
        }
    }

    public static void scheduleJob(Context context) {
        try {
            JobService.enqueueWork(context, new Intent());
        } catch (Exception exception) {
        }
    }

    /**
     * Stores the inverse of value: setSuppressed(false) makes suppressed true, and a device list
     * that then becomes empty wipes local data.
     */
    public static void setSuppressed(boolean value) {
        suppressed = value == false;
    }

    /**
     * Wipes all app settings and chat messages. No code in this file sets unlinked back to false.
     */
    private void finishLink() {
        try {
            AppSettings.getInstance(appContext).clearAll();
            FriendChatService.clearAllMessages(appContext);
            unlinked = true;
        } catch (Exception exception) {
        }
    }

    private void notifyRefresh() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> items = listeners.elements();

                while (items.hasMoreElements()) {
                    final SyncListener listener = items.nextElement();
                    postTask(new Runnable() {
                        public void run() {
                            listener.onRefresh();
                        }
                    }, 100);
                }
            }
        } catch (Exception exception) {
        }
    }

    public boolean isSuppressedState() {
        return suppressed;
    }

    public static boolean isUnlinked() {
        return unlinked;
    }

    private static void reset() {
    }

    /**
     * Registers every sync listener and subscribes to network changes, then pushes the current
     * device list. That push can wipe data if the list is empty and suppressed is true.
     */
    private void startListening() {
        SyncManager.running = true;
        DeviceSync.register(appContext, false, refreshListener);
        ActivationSettings.addListener(appContext, reloadListener);
        ActivitySync.register(appContext, false, reloadListener);
        LocaleSync.register(appContext, false, idleListener);
        NetworkMonitor.addListener(networkCallback);
        refreshDevices(suppressed);
    }

    /**
     * Mirrors startListening and also sets the activation device list to empty.
     */
    private void stopListening() {
        running = false;
        LocaleSync.unregister(idleListener);
        DeviceSync.unregister(refreshListener);
        ActivationSettings.removeListener(reloadListener);
        ActivitySync.unregister(reloadListener);
        ActivationSettings.setDevices(appContext, new ArrayList<String>());
        NetworkMonitor.removeListener(networkCallback);
    }

    /**
     * Creates the chat service if it is missing, otherwise calls getService on it; returns this,
     * or null when either step throws.
     */
    public SyncManager ensureService() {
        try {
            if (chatService == null) {
                chatService = new FriendChatService(appContext);
            } else {
                chatService.getService();
            }
            return this;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Adding a listener that is already registered does not duplicate it. Instead the current
     * online state and a refresh are sent again to all listeners.
     */
    public void addListener(SyncListener listener) {
        try {
            synchronized (listeners) {

                if (listeners.contains(listener) == false) {
                    listeners.addElement(listener);
                } else {
                    dispatchConnectionChange(NetworkMonitor.isOnline(appContext));
                    notifyRefresh();
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Removes the runnable only from the worker thread's queue; tasks sent through postTask go to
     * the main handler and are not affected.
     */
    public void cancelTask(final Runnable runnable) {
        synchronized (workLock) {
            try {
                if (workHandler != null) {
                    workHandler.removeCallbacks(runnable);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the task on the main thread after delay milliseconds; all SyncListener notifications go
     * through here.
     */
    public void postTask(final Runnable runnable, long delay) {
        try {
            mainHandler.postDelayed(runnable, delay);
        } catch (Exception exception) {
        }
    }

    /**
     * Example: if DeviceManager returns no serials and clearWhenEmpty is true, both sync stores
     * get an empty list and finishLink wipes settings and messages.
     */
    public void refreshDevices(boolean clearWhenEmpty) {
        try {
            ArrayList<String> serials = new DeviceManager(appContext).getDevices();
            ActivationSettings.setDevices(appContext, serials);
            ActivitySync.setChildren(appContext, serials);
            if (serials.size() == 0 && clearWhenEmpty) {
                finishLink();
            }
        } catch (Exception exception) {
        }
    }

    public void refresh() {
        try {
            notifyRefresh();
        } catch (Exception exception) {
        }
    }

    public void removeListener(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Starts the worker thread if needed and queues the task with a fixed 100 ms delay; if the
     * thread cannot start, the task is dropped.
     */
    public void postToWorker(Runnable runnable) {
        synchronized (workLock) {
            try {
                startWorker();
                if (workHandler != null) {
                    workHandler.postDelayed(runnable, 100);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Creates the thread and its handler once; on failure both are reset to null so a later call
     * can try again.
     */
    public void startWorker() {
        synchronized (workLock) {
            try {
                if (workThread == null) {
                    workThread = new HandlerThread("HandlerThread");
                    workThread.start();
                    workHandler = new Handler(workThread.getLooper());
                }
            } catch (Exception e) {
                workThread = null;
                workHandler = null;
            }
        }
    }

    /**
     * True if listening is already on, or if the session is active and listening is started now;
     * false when there is no active session.
     */
    public boolean ensureRunning() {
        if (running == false) {
            if (SessionStore.isActive() == true) {
                startListening();
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * quit discards messages still queued on the worker looper, so pending postToWorker tasks are
     * lost; the next postToWorker starts a fresh thread.
     */
    public void stopWorker() {
        synchronized (workLock) {
            try {
                if (workHandler != null) {
                    workHandler = null;
                }
                try {
                    if (workThread != null) {
                        workThread.quit();
                    }
                } catch (Exception e) {
                }
                workThread = null;
            } catch (Exception e) {
                workHandler = null;
            }
            try {
                if (workThread != null) {
                    workThread.interrupt();
                    workThread = null;
                }
            } catch (Exception e) {
                workThread = null;
            }
        }
    }

}
