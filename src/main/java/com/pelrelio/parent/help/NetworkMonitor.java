/*
 * Tracks whether the device has a connected network and pushes that state to a static list of
 * ConnectionListener objects. register hooks into the system through a default-network callback on
 * API 24 and later, or through this class as a connectivity broadcast receiver on older versions.
 * Either path ends in notifyListeners, which re-queries isOnline and hands the result to every
 * listener. Listeners join and leave through addListener and removeListener, and unregister
 * releases whichever hook is active. All state is static and shared by the process, and every
 * method swallows its own exceptions.
 */
package com.pelrelio.parent.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Enumeration;
import java.util.Vector;

public class NetworkMonitor extends BroadcastReceiver {

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static private Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();
    /**
     * Non-null only while this class is registered as the connectivity broadcast receiver on
     * pre-API-24 devices; it keeps register from adding a second receiver.
     */
    static private NetworkMonitor instance = null;

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void notifyListeners(android.content.Context context) {
        try {
            // The state is read once per call and the same value goes to each listener, whatever
            // network event triggered the call.
            boolean state = isOnline(context);
            Enumeration<ConnectionListener> en;
            // Listeners run while the list is locked, so add and remove calls from other threads
            // wait until all have been told; an exception from one listener ends the loop and
            // skips the rest.
            synchronized (listeners) {
                en = listeners.elements();
                while(en.hasMoreElements()) {
                    en.nextElement().onConnectionChanged(state);
                }
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void addListener(ConnectionListener cl) {
        try {
            synchronized (listeners) {
                if (!listeners.contains(cl)) {
                    listeners.addElement(cl);
                } else {
                    // Adding a listener that is already present sends the current state to every
                    // listener, not just this one; before register has stored a context, it does
                    // nothing.
                    if (appContext!=null)
                        notifyListeners(appContext);
                }
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void removeListener(ConnectionListener cl) {
        try {
            synchronized (listeners) {
                if (listeners.contains(cl)) {
                    listeners.removeElement(cl);
                }
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public boolean isOnline(android.content.Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as offline, as does any
            // exception such as a null context.
            if (netInfo != null && netInfo.isConnected())
                return true;
        } catch (Exception ex) {
        }
        return false;
    }

    ////--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Context from the last register call; addListener uses it to re-notify on duplicate adds.
     */
    static private Context appContext = null;

    // API 24+ uses a default network callback, older versions the connectivity broadcast
    static public void register(final Context context) {
        try {
            appContext = context;
            IntentFilter intentFilter = new IntentFilter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Registering again on API 24+ first drops the old hook, so at most one callback
                // is registered; unregister clears the field, which lets the next check pass.
                if (networkCallback != null)
                    unregister(context);

                if (networkCallback == null) {
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                try {
                                    // Both availability and loss just trigger a fresh isOnline
                                    // query, so listeners get the overall state rather than
                                    // details of this one network.
                                    notifyListeners(context.getApplicationContext());
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void onLost(Network network) {
                                try {
                                    notifyListeners(context.getApplicationContext());
                                } catch (Exception ex) {
                                }
                            }
                        };
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        connectivityManager.registerDefaultNetworkCallback(networkCallback);
                }
            } else {
                // Older versions register this class once on the application context; a second
                // call while registered does nothing.
                if (instance == null) {
                        instance = new NetworkMonitor();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        context.getApplicationContext().registerReceiver(instance, intentFilter);
                }
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    static public void unregister(android.content.Context context) {
        try {
            if (networkCallback!=null) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
                // Cleared so a later register call can install a new callback.
                networkCallback = null;
            }

            if (instance !=null) {
                context.getApplicationContext().unregisterReceiver(instance);
                instance = null;
            }
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onReceive(android.content.Context context, Intent intent) {
        try {
            // Each connectivity broadcast re-checks and reports the current state.
            notifyListeners(context);
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
}
