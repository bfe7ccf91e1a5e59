/*
 * Keeps weak references to activities in a list, newest first, so the latest live activity can be
 * found and all of them finished together. trackActivity binds each reference to a shared queue
 * that ensureQueue creates on first use, along with an idle handler on the calling thread. Once an
 * activity is collected, that handler, cleanQueue or getTopActivity drops its reference from the
 * list.
 */
package com.briteria.common.config;

import android.app.Activity;
import android.os.Looper;
import android.os.MessageQueue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * tracks activities through weak references, so they can be looked up or finished together.
 */
public class ActivityTracker {

    public static class ActivityReference extends WeakReference<Activity> {

        public ActivityReference(Activity reference, ReferenceQueue<? super Activity> q) {
            super(reference, q);
        }
    }

    private static class RefCleaner implements MessageQueue.IdleHandler {
        private final LinkedList<ActivityReference> refs;
        private final ReferenceQueue<Activity> queue;

        public RefCleaner(LinkedList<ActivityReference> refs, ReferenceQueue<Activity> queue) {
            this.refs = refs;
            this.queue = queue;
        }

        @Override
        public boolean queueIdle() {
            ActivityReference ref;
            // Returning true keeps the handler registered, but each idle pass removes at most one
            // cleared reference, so a backlog takes several passes to drain.
            if ((ref = (ActivityReference) queue.poll()) != null)
                refs.remove(ref);

            return true;
        }
    }

    /**
     * The head is the most recently tracked activity because trackActivity uses push; RefCleaner
     * holds this same list instance.
     */
    static LinkedList<ActivityReference> activityRefs = new LinkedList<ActivityTracker.ActivityReference>();
    static ReferenceQueue<Activity> activityQueue = null;

    /**
     * count the live activity in the memory,sometimes,there don't clean the dead
     * reference successfully, the countAlive is more than you think.
     */
    public static int countAlive() {
        int c = 0;
        for (ActivityReference ref : activityRefs) {
            if (ref != null && ref.get() != null) {
                c++;
            }
        }
        return c;

    }

    /**
     * The first call must run on a thread with a Looper, since ensureQueue adds its idle handler
     * to that thread's message queue.
     */
    public static ActivityReference trackActivity(Activity activity) {
        if (activity == null)
            throw new IllegalArgumentException("activity is null");

        ActivityReference ref = new ActivityReference(activity, ensureQueue());
        activityRefs.push(ref);
        return ref;
    }

    public static void finishAll() {
        cleanQueue();

        for (ActivityReference ref : activityRefs) {
            if (ref == null || ref.get() == null)
                continue;

            Activity activity = ref.get();
            if (!activity.isFinishing())
                activity.finish();
        }
        // Every entry is dropped here, even though finish only requests that the activities be
        // destroyed later.
        activityRefs.clear();
    }

    public static void remove(Activity activity) {
        if (activity == null)
            throw new IllegalArgumentException("activity is null");

        Iterator<ActivityReference> i = activityRefs.iterator();
        ActivityReference ref;
        while (i.hasNext()) {
            // Matches by identity and stops at the first hit, so a second entry for the same
            // activity stays in the list.
            if ((ref = i.next()) != null && ref.get() == activity) {
                i.remove();
                break;
            }
        }
    }

    public static Activity getTopActivity() {
        while (true) {
            ActivityReference topRef = activityRefs.peek();
            if (topRef == null) {
                return null;
            }
            // Cleared references at the head are popped for good; for example [cleared, live]
            // returns the live activity and leaves one entry.
            if (topRef.get() == null) {
                activityRefs.pop();
            } else {
                return topRef.get();
            }
        }
    }

    /**
     * lazily creates the reference queue and registers an IdleHandler that removes
     * cleared references from the tracked list.
     */
    private static ReferenceQueue<Activity> ensureQueue() {
        if (activityQueue == null) {
            activityQueue = new ReferenceQueue<Activity>();
            Looper.myQueue().addIdleHandler(new RefCleaner(activityRefs, activityQueue));
        }

        return activityQueue;
    }

    private static void cleanQueue() {
        if (activityQueue != null) {
            ActivityReference ref = null;
            while ((ref = (ActivityReference) activityQueue.poll()) != null) {
                activityRefs.remove(ref);
            }
        }

    }

}
