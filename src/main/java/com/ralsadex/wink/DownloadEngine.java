/*
 * Keeps the DownloadInfo tasks in a dao and the live DownloadRequest of each task in a map, both
 * guarded by the dao's monitor. submit creates a request, marks the task waiting and queues it on
 * a fixed pool. execute marks it downloading, runs the transfer and saves the task on each
 * progress callback. It then records completed or failed, unless pause, delete or a newer submit
 * took the request away meanwhile. Every listener and handler call is posted to the main looper.
 * The constructor turns tasks left waiting or downloading into paused.
 */
package com.ralsadex.wink;

import android.os.Handler;
import android.os.Looper;

import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadRequest;
import com.ralsadex.wink.request.DownloadResponse;
import com.ralsadex.wink.request.DownloadState;
import com.ralsadex.wink.request.NetworkIOException;
import com.ralsadex.wink.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the tasks and runs their requests on worker threads. Listeners hear every change on the
 * main thread.
 */
public class DownloadEngine {
    private static final String LOGTAG = "DownloadEngine";
    private static DownloadEngine instance;

    /**
     * The cached task dao; it also serves as the lock for the tasks and requests.
     */
    private final Dao<String, DownloadInfo> tasks;
    /**
     * Holds an entry only while a task is queued or running. Removing the entry is how pause and
     * delete tell execute to drop its result.
     */
    private final Map<String, DownloadRequest> requests = new HashMap<String, DownloadRequest>();
    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String userAgent;
    /**
     * Set by DownloadManager and read only inside runnables posted to the main thread. handlers is
     * iterated there as well.
     */
    ResourceListener resourceListener;
    DownloadListener downloadListener;
    final List<RequestCallback> handlers = new ArrayList<RequestCallback>();

    DownloadEngine(final DownloadConfig config, Dao<String, DownloadInfo> tasks) {
        this.tasks = tasks;
        this.userAgent = config.getUserAgent();
        // All workers share one name and take their priority from the config. The pool size caps
        // how many transfers run at once.
        workers = Executors.newFixedThreadPool(config.getThreadCount(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "wink-worker");
                thread.setPriority(config.getPriority());
                return thread;
            }
        });
        // Tasks that were queued or running when the process died are taken as paused.
        for (DownloadInfo info : new ArrayList<DownloadInfo>(tasks.getAll())) {
            int state = info.getDownloadState();
            if (state == DownloadState.waiting.value() || state == DownloadState.downloading.value()) {
                info.setDownloadState(DownloadState.paused);
                tasks.save(info);
            }
        }
        // Each construction replaces the static instance, so the engine built last is the one
        // returned.
        instance = this;
    }

    public static DownloadEngine getInstance() {
        return instance;
    }

    /**
     * Every task not completed, as a new list.
     */
    public List<DownloadInfo> getDownloadingList() {
        return list(false);
    }

    /**
     * The completed tasks, as a new list.
     */
    public List<DownloadInfo> getDownloadedList() {
        return list(true);
    }

    private List<DownloadInfo> list(boolean completed) {
        List<DownloadInfo> result = new ArrayList<DownloadInfo>();
        synchronized (tasks) {
            for (DownloadInfo info : tasks.getAll()) {
                // Comparing the test with the flag selects either the completed tasks or every
                // other state, such as pending, paused or failed.
                if ((info.getDownloadState() == DownloadState.completed.value()) == completed) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Builds the full list of uncompleted tasks only to count it.
     */
    int getUncompletedCount() {
        return list(false).size();
    }

    DownloadInfo get(String key) {
        synchronized (tasks) {
            return tasks.get(key);
        }
    }

    void add(DownloadInfo info) {
        synchronized (tasks) {
            tasks.save(info);
        }
        // A one-element array, because the listener takes an array of added tasks.
        final DownloadInfo[] added = {info};
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onTasksAdded(added);
                }
            }
        });
        // The added event is posted before submit posts the waiting state. The main looper runs
        // posts in order, so a listener always sees the task before its first state change.
        submit(info);
    }

    /**
     * Queues the task for a worker.
     */
    void submit(DownloadInfo info) {
        // Every submit creates a fresh request. put replaces any older request for the key, and
        // that older run later fails the check in execute and drops its result.
        final DownloadRequest request = new DownloadRequest(info, userAgent);
        synchronized (tasks) {
            requests.put(info.getKey(), request);
            changeState(info, DownloadState.waiting);
        }
        // With every worker busy, the request waits in the pool's queue and may be cancelled
        // before it starts.
        workers.execute(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
    }

    /**
     * Queues again every task that is pending, paused or failed.
     */
    void resumeAll() {
        // Tasks already waiting or downloading are skipped, so resumeAll never queues a second
        // request for them.
        for (DownloadInfo info : getDownloadingList()) {
            int state = info.getDownloadState();
            if (state == DownloadState.pending.value() || state == DownloadState.paused.value()
                    || state == DownloadState.failed.value()) {
                submit(info);
            }
        }
    }

    /**
     * Does nothing when the key has no live request, for example after the transfer ended.
     * Otherwise it cancels the request under the lock and reports failure code -5, the same code
     * toErrorCode gives a cancelled request.
     */
    public void pause(String key) {
        DownloadRequest request;
        synchronized (tasks) {
            request = requests.remove(key);
            if (request == null) {
                return;
            }
            request.cancel();
            changeState(request.getInfo(), DownloadState.paused);
        }
        notifyFailed(request.getInfo(), -5);
    }

    /**
     * Stops the task, removes it from the database and, with deleteFile, deletes its file.
     */
    public void delete(String key, boolean deleteFile) {
        final DownloadInfo info;
        DownloadRequest request;
        synchronized (tasks) {
            // Returns early for an unknown key, so deleting twice is harmless.
            info = tasks.get(key);
            if (info == null) {
                return;
            }
            request = requests.remove(key);
            if (request != null) {
                request.cancel();
            }
            tasks.delete(info);
            // Set on the in-memory object after its row is deleted. Listeners holding the object
            // see the deleted state, and it is not saved again here.
            info.setDownloadState(DownloadState.deleted);
        }
        if (deleteFile && info.getLocalFilePath() != null) {
            // The file is removed outside the lock. The result of File.delete is ignored.
            new File(info.getLocalFilePath()).delete();
        }
        notifyState(info, DownloadState.deleted);
        if (request != null) {
            // A failure is reported only when a transfer was queued or running.
            notifyFailed(info, -5);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onTasksRemoved(info);
                }
            }
        });
    }

    private void execute(final DownloadRequest request) {
        final DownloadInfo info = request.getInfo();
        synchronized (tasks) {
            // A request cancelled while still queued ends silently here and keeps the state that
            // pause or delete set.
            if (request.isCanceled()) {
                return;
            }
            changeState(info, DownloadState.downloading);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (resourceListener != null) {
                    resourceListener.onResourceStart(resourceOf(info));
                }
            }
        });
        DownloadResponse response;
        try {
            // Blocks the worker for the whole transfer. The runnable is called on this worker
            // thread on each progress step.
            response = request.execute(new Runnable() {
                @Override
                public void run() {
                    onProgress(info);
                }
            });
        } catch (IOException e) {
            Logger.printStackTrace(e);
            // A thrown exception becomes a response with an error code from toErrorCode and 0 as
            // its second value, so the code below handles both outcomes alike.
            response = new DownloadResponse(toErrorCode(request, e), 0);
        }
        synchronized (tasks) {
            // Drops the result when the request was cancelled or a newer submit replaced it. In
            // that case neither the state nor the listeners are touched.
            if (request.isCanceled() || requests.get(info.getKey()) != request) {
                return;
            }
            requests.remove(info.getKey());
            changeState(info, response.isSuccessful() ? DownloadState.completed : DownloadState.failed);
        }
        Logger.debug(LOGTAG, "%s ended with %d", info.getKey(), response.code);
        if (response.isSuccessful()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (resourceListener != null) {
                        resourceListener.onResourceComplete(resourceOf(info));
                    }
                }
            });
        } else {
            notifyFailed(info, response.code);
        }
        final DownloadResponse result = response;
        // Handlers receive every result that was not dropped, whether it succeeded or failed.
        post(new Runnable() {
            @Override
            public void run() {
                for (RequestCallback handler : handlers) {
                    handler.onResponse(request, result);
                }
            }
        });
    }

    /**
     * Maps a failed transfer to a result code, as LengthRequestTask does.
     */
    static int toErrorCode(DownloadRequest request, IOException e) {
        // Order matters: cancellation is checked first, so any exception a cancel causes maps to
        // -5.
        if (request.isCanceled()) {
            return -5;
        }
        if (e instanceof NetworkIOException) {
            return ((NetworkIOException) e).code();
        }
        if (e instanceof SocketTimeoutException) {
            return -7;
        }
        if (e instanceof InterruptedIOException) {
            return -5;
        }
        // String.valueOf turns a null message into "null". For example, a message containing
        // ENOSPC gives 4099, and IOException(null) gives -4.
        return String.valueOf(e.getMessage()).contains("ENOSPC") ? 4099 : -4;
    }

    /**
     * Runs on the worker thread. The listener gets the same DownloadInfo object, not a copy, so
     * its fields may have changed by the time the runnable runs.
     */
    private void onProgress(final DownloadInfo info) {
        synchronized (tasks) {
            tasks.save(info);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onTaskUpdated(info);
                }
                if (resourceListener != null) {
                    resourceListener.onResourceProgress(resourceOf(info), info.getDownloadProgress());
                }
            }
        });
    }

    /**
     * Callers hold the tasks lock.
     */
    private void changeState(DownloadInfo info, DownloadState state) {
        info.setDownloadState(state);
        // Each state change is saved, so that after a restart the constructor sees the last state.
        tasks.save(info);
        notifyState(info, state);
    }

    private void notifyState(final DownloadInfo info, final DownloadState state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onTaskStateChanged(info, state);
                }
            }
        });
    }

    private void notifyFailed(final DownloadInfo info, final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                if (resourceListener != null) {
                    resourceListener.onResourceFailed(resourceOf(info), code);
                }
            }
        });
    }

    private static Resource resourceOf(DownloadInfo info) {
        // Listeners get the attached Resource when there is one, and otherwise the DownloadInfo
        // itself, which is a Resource.
        return info.getResource() != null ? info.getResource() : info;
    }

    private void post(Runnable runnable) {
        // Posts run in order on the main thread, so events posted from one thread arrive in the
        // order they were posted.
        mainHandler.post(runnable);
    }
}
