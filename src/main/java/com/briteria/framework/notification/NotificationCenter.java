/*
 * Routes values to listeners registered under a string key; the class-based register and post map
 * onto the class name as key. Listeners live in a concurrent map of copy-on-write lists, so
 * registration and delivery can overlap across threads. dispatch delivers at once on the main
 * thread and otherwise posts the delivery to a main-looper Handler. The listener list is read when
 * delivery runs, not when dispatch is called.
 */
package com.briteria.framework.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus of the app. Events are posted by class, values dispatched by string key; both may
 * come from any thread and reach their listeners on the main thread.
 */
public class NotificationCenter {

    private static final NotificationCenter instance = new NotificationCenter();

    private final Map<String, List<NotificationListener<?>>> listeners = new ConcurrentHashMap<String, List<NotificationListener<?>>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NotificationCenter getInstance() {
        return instance;
    }

    public <T> void register(Class<T> type, NotificationListener<T> listener) {
        register(type.getName(), listener);
    }

    public <T> void unregister(Class<T> type, NotificationListener<T> listener) {
        unregister(type.getName(), listener);
    }

    /**
     * Synchronized so that two threads registering the first listener of a key do not each create
     * a list and lose one; a listener already present, by equals, is not added twice.
     */
    public synchronized void register(String key, NotificationListener<?> listener) {
        List<NotificationListener<?>> list = listeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<NotificationListener<?>>();
            listeners.put(key, list);
        }
        if (!list.contains(listener))
            list.add(listener);
    }

    /**
     * Removing from a copy-on-write list is thread-safe by itself, so this needs no lock; an
     * emptied list stays in the map.
     */
    public void unregister(String key, NotificationListener<?> listener) {
        List<NotificationListener<?>> list = listeners.get(key);
        if (list != null)
            list.remove(listener);
    }

    public void addObserver(String key, NotificationObserver<?> observer) {
        register(key, observer);
    }

    public void removeObserver(String key, NotificationObserver<?> observer) {
        unregister(key, observer);
    }

    public void post(Object event) {
        // The key is the event's runtime class name, so posting a subclass of Foo does not reach
        // listeners registered for Foo.class.
        dispatch(event.getClass().getName(), event);
    }

    public void dispatch(final String key, final Object value) {
        // On the main thread, listeners run before dispatch returns; from any other thread they
        // run later, in the order the deliveries were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(key, value);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(key, value);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(String key, Object value) {
        List<NotificationListener<?>> list = listeners.get(key);
        if (list == null)
            return;
        for (NotificationListener<?> listener : list) {
            ((NotificationListener<Object>) listener).onNotify(key, value);
        }
    }
}
