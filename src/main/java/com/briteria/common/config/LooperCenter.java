/*
 * Creates named HandlerThreads, each one once, through a lazily built singleton, and looks up
 * their loopers or posts tasks to them. createLooper stores and starts a LooperThread. That thread
 * builds its handler and runs the optional callback once its looper is prepared. post only works
 * after that point, while getLooper creates a missing thread and waits for its looper.
 */
package com.briteria.common.config;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.briteria.framework.log.AppLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * the Manager of Threads which own the Loopers.
 *
 */
public class LooperCenter {

    /**
     * When false, createLooper refuses and returns null.
     */
    private volatile boolean allowCreate = true;
    private Map<String, HandlerThread> threads;

    private LooperCenter() {
        threads = Collections.synchronizedMap(new HashMap<String, HandlerThread>(10));
    }

    public static LooperCenter getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static LooperCenter instance = new LooperCenter();
    }

    private static class LooperThread extends HandlerThread {

        final Runnable onPrepared;

        public LooperThread(String name, Runnable onPrepared) {
            super(name);
            this.onPrepared = onPrepared;
        }

        @Override
        protected void onLooperPrepared() {
            AppLogger.debug("LooperCenter", "the looper(name = %s) prepared!", this.getName());
            // This runs on the new thread; handler is volatile, so post on other threads sees it
            // once it has been set.
            handler = new Handler(this.getLooper());
            if (onPrepared != null)
                onPrepared.run();
        }

        volatile Handler handler;

    }

    public Looper getLooper(String name) {
        HandlerThread thread = threads.get(name);
        if (thread == null) {
            thread = createLooper(name, null);
        }

        // HandlerThread.getLooper blocks until the thread has prepared its looper, so the caller
        // gets a ready looper.
        return thread.getLooper();
    }

    public boolean post(String looperName, Runnable task) {
        HandlerThread thread = threads.get(looperName);
        if (thread != null && thread.isAlive()) {
            LooperThread looperThread = (LooperThread) thread;

            // A thread that has started but not yet reached onLooperPrepared has no handler, so
            // the task is not posted and false is returned.
            return looperThread.handler == null ? false : looperThread.handler.post(task);
        }

        return false;
    }

    /**
     * Notice that you'd better use the post method to send message and execute runnable.
     */
    public synchronized HandlerThread createLooper(String looperName, Runnable onPrepared) {
        if (!allowCreate) {
            AppLogger.error("LooperCenter", "not allow create looper");
            return null;
        }

        // Being synchronized makes this lookup and the put atomic across createLooper calls; for
        // an existing name the thread is returned and the new onPrepared is never run.
        HandlerThread t = threads.get(looperName);
        if (t != null) {
            AppLogger.error("LooperCenter", "the looper(name = %s) exists", looperName);
        } else {
            t = new LooperThread(looperName, onPrepared);
            threads.put(looperName, t);
            t.start();
        }
        return t;
    }

}
