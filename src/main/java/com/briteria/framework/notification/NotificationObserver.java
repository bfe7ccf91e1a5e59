package com.briteria.framework.notification;

/**
 * The same subscriber as NotificationListener, under the name addObserver takes.
 */
public interface NotificationObserver<T> extends NotificationListener<T> {
}
