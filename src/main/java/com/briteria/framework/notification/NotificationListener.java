/*
 * Implemented by anything registered with NotificationCenter; onNotify is called once for each
 * delivery.
 */
package com.briteria.framework.notification;

/**
 * Receives what NotificationCenter delivers, on the main thread: the key of a dispatch, or the
 * event class name of a post, and the value.
 */
public interface NotificationListener<T> {

    void onNotify(String key, T value);
}
