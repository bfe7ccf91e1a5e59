/*
 * Records registered services as weak references in a list, newest first, so they can be tracked
 * without keeping them alive. register returns the reference, which the caller must later hand
 * back to unregister.
 */
package com.briteria.common.config;

import android.app.Service;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class ServiceTracker {

    static class ServiceReference extends WeakReference<Service> {

        public ServiceReference(Service reference, ReferenceQueue<? super Service> q) {
            super(reference, q);
        }
    }

    static ReferenceQueue<Service> queue = new ReferenceQueue<Service>();
    static LinkedList<ServiceReference> refs = new LinkedList<ServiceTracker.ServiceReference>();

    public static ServiceReference register(Service service) {
        if (service == null)
            throw new IllegalArgumentException("service is null");

        ServiceReference ref = new ServiceReference(service, queue);
        refs.push(ref);
        return ref;
    }

    public static void unregister(ServiceReference ref) {
        if (ref == null)
            throw new IllegalArgumentException("ActivityReference ref is null");
        // Removes that exact reference object by identity, so registering the same service twice
        // needs two unregister calls.
        refs.remove(ref);
    }
}
