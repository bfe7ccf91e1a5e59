package com.briteria.common.config;

import android.os.Bundle;
import android.os.Handler;

import com.briteria.framework.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * if you handle Runnable in your own Activity, you should extend from the CallbackActivity
 * in order to removeCallbacks at the right position.
 *
 */
public class CallbackActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Wrapped runnables still pending on each handler, kept so onDestroy can cancel them.
     */
    List<RemovableTask> primaryTasks;
    List<RemovableTask> secondaryTasks = null;
    Handler secondaryHandler = null;
    Handler primaryHandler = null;
    private boolean resumed;

    private static class RemovableTask implements Runnable {

        List<RemovableTask> owner;
        Runnable task;

        public void removeFromOwner() {
            if (owner != null)
                owner.remove(this);
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows the wrapped runnable, so removing from the owner list drops the
            // first entry wrapping the same task.
            return this == o || o instanceof RemovableTask && task.equals(((RemovableTask) o).task);
        }

        @Override
        public int hashCode() {
            return task.hashCode();
        }

        @Override
        public void run() {
            task.run();
            // Runs after the task so the list holds only pending tasks. If the task throws, its
            // entry stays.
            removeFromOwner();
        }

    }

    /**
     * cancel all the tasks.
     */
    private void cancelTasks() {
        if (!ListUtils.isEmpty(primaryTasks)) {
            // Iterates a copy because removeFromOwner changes the original list.
            ArrayList<RemovableTask> arrayList = new ArrayList<RemovableTask>(primaryTasks);
            for (RemovableTask task : arrayList) {
                primaryHandler.removeCallbacks(task);
                task.removeFromOwner();
            }

        }

        if (!ListUtils.isEmpty(secondaryTasks)) {
            ArrayList<RemovableTask> arrayList = new ArrayList<RemovableTask>(secondaryTasks);
            for (RemovableTask task : arrayList) {
                secondaryHandler.removeCallbacks(task);
                task.removeFromOwner();
            }
        }

    }

    /**
     * request the runnable run in the IO Thread.
     */
    public void runOnIoThread(Runnable runnable) {
        // getLooper makes the "io" looper if it does not exist and waits until it is ready, so the
        // runnable is never dropped.
        new Handler(LooperCenter.getInstance().getLooper("io")).post(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.trackActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so no pending task runs after destruction.
        cancelTasks();
        ActivityTracker.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

}
