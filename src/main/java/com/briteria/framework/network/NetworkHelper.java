/*
 * Tracks whether the device is offline, on Wi-Fi or on another network type, through one shared
 * instance. init stores the application context, records the current status and registers a
 * connectivity broadcast receiver. Each broadcast re-reads the status and notifies listeners only
 * when it differs from the stored one. getStatus and the checks built on it use the stored
 * context, so init must run first.
 */
package com.briteria.framework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network state of the device; listeners hear each change of the status.
 */
public class NetworkHelper {

    public enum NetworkStatus {
        NetworkNotReachable, NetworkReachableViaWiFi, NetworkReachableViaWWAN
    }

    public interface StatusListener {
        void onStatusChanged(NetworkStatus status);
    }

    private static final NetworkHelper instance = new NetworkHelper();

    /**
     * Copy-on-write lets a listener be added while a broadcast is iterating the list.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    private Context context;
    private NetworkStatus status;

    public static NetworkHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.status = getStatus();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkStatus now = getStatus();
                // A broadcast that leaves the status unchanged, such as a move from one Wi-Fi
                // network to another, notifies nobody.
                if (now != status) {
                    status = now;
                    for (StatusListener l : listeners)
                        l.onStatusChanged(now);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    public NetworkStatus getStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not connected all count
        // as unreachable; any connected type other than Wi-Fi counts as WWAN.
        if (info == null || !info.isConnected())
            return NetworkStatus.NetworkNotReachable;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.NetworkReachableViaWiFi
                : NetworkStatus.NetworkReachableViaWWAN;
    }

    public boolean isNetworkAvailable() {
        return getStatus() != NetworkStatus.NetworkNotReachable;
    }

    public boolean isWifi() {
        return getStatus() == NetworkStatus.NetworkReachableViaWiFi;
    }
}
