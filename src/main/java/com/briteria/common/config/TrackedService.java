/*
 * Base service that registers itself with ServiceTracker on creation and unregisters the stored
 * reference on destruction. It refuses binding by returning null from onBind.
 */
package com.briteria.common.config;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TrackedService extends Service {

    private ServiceTracker.ServiceReference serviceRef;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.serviceRef = ServiceTracker.register(this);
    }

    @Override
    public void onDestroy() {
        if (serviceRef != null) {
            ServiceTracker.unregister(serviceRef);
        }
        super.onDestroy();
    }

}
