/*
 * Holds the app-wide lists of pending and completed downloads taken from DownloadEngine, and hands
 * list screens filtered, sorted copies of them. Both lists start as null, so loadLists must run
 * before getCompletedCount, any delete, or a DownloadEvent. registerListeners subscribes to engine
 * events: a MultiDownloadEvent reloads both lists, and a DownloadEvent patches them in place.
 * Changes are re-announced as DownloadsChangedEvent, the event the fragments listen for. Each
 * delete edits the cached list, asks the engine to delete the key and posts that same event.
 */
package com.ralsadex.vshining.manager;

import android.text.TextUtils;

import com.ralsadex.app.DownloadEvent;
import com.ralsadex.app.MultiDownloadEvent;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.DownloadEngine;
import com.ralsadex.wink.Validation;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadState;
import com.ralsadex.wink.util.CollectionUtils;
import com.ralsadex.wink.util.NumberUtils;
import com.ralsadex.wink.util.ObjectUtils;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadManager {
    /**
     * Created lazily on the first getInstance call.
     */
    private static DownloadManager instance = null;

    private List<DownloadInfo> completedList = null;
    private List<DownloadInfo> pendingList = null;

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    /**
     * Replaces both cached references with what the engine returns now; nothing is merged with the
     * old lists.
     */
    public void loadLists() {
        pendingList = DownloadEngine.getInstance().getDownloadingList();
        completedList = DownloadEngine.getInstance().getDownloadedList();
    }

    /**
     * Pairs with unregisterListeners, which removes the same two listeners.
     */
    public void registerListeners() {
        NotificationCenter.getInstance().register(MultiDownloadEvent.class, appListener);
        NotificationCenter.getInstance().register(DownloadEvent.class, downloadListener);
    }

    public void unregisterListeners() {
        NotificationCenter.getInstance().unregister(MultiDownloadEvent.class, appListener);
        NotificationCenter.getInstance().unregister(DownloadEvent.class, downloadListener);
    }

    /**
     * Returns null when the cache is null or empty, but an empty list when every entry is filtered
     * out. Keeps entries whose state is neither 5 nor -1 and whose mode is not hidden, sorted by
     * byCreateTime.
     */
    public List<DownloadInfo> getPendingList() {
        List<DownloadInfo> temp = pendingList;
        if (CollectionUtils.isEmpty(temp)) {
            return null;
        }

        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : temp) {
            int status = info.getDownloadState();
            if (status != 5 && status != -1
                    && !Validation.isHiddenMode(info.getDownloadMode())) {
                result.add(info);
            }
        }
        if (!ListUtils.isEmpty(result)) {
            Collections.sort(result, byCreateTime);
        }

        return result;
    }

    /**
     * Same null-or-empty contract as getPendingList. Keeps state-5 entries that are not hidden,
     * sorted by byFinishTime.
     */
    public List<DownloadInfo> getCompletedList() {
        List<DownloadInfo> temp = completedList;
        if (CollectionUtils.isEmpty(temp)) {
            return null;
        }

        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : temp) {
            if (info.getDownloadState() == 5 && !Validation.isHiddenMode(info.getDownloadMode())) {
                result.add(info);
            }
        }
        if (!ListUtils.isEmpty(result)) {
            Collections.sort(result, byFinishTime);
        }

        return result;
    }

    /**
     * Like getCompletedList, but the resource's avType must also have bit 2 set: avType 3 passes
     * (3 & 2 = 2) and avType 1 does not. A resource that is not a MediaResource makes the cast
     * throw.
     */
    public List<DownloadInfo> getCompletedVideos() {
        List<DownloadInfo> temp = completedList;
        if (CollectionUtils.isEmpty(temp)) {
            return null;
        }

        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : temp) {
            if (info.getDownloadState() == 5 && !Validation.isHiddenMode(info.getDownloadMode())) {
                MediaResource resource = (MediaResource) info.getResource();
                if (resource != null && (resource.avType & 2) == 2) {
                    result.add(info);
                }
            }
        }
        if (!ListUtils.isEmpty(result)) {
            Collections.sort(result, byFinishTime);
        }

        return result;
    }

    /**
     * Uses an exact match, unlike the bit test in getCompletedVideos. Asking for 1 leaves out an
     * entry whose avType is 3.
     */
    public List<DownloadInfo> getCompletedByType(int avType) {
        List<DownloadInfo> temp = completedList;
        if (CollectionUtils.isEmpty(temp)) {
            return null;
        }

        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : temp) {
            if (info.getDownloadState() == 5 && !Validation.isHiddenMode(info.getDownloadMode())) {
                MediaResource resource = (MediaResource) info.getResource();
                if (resource != null) {
                    if (resource.avType == avType) {
                        result.add(info);
                    }
                }
            }
        }
        if (!ListUtils.isEmpty(result)) {
            Collections.sort(result, byFinishTime);
        }

        return result;
    }

    /**
     * Matches a case-insensitive substring of the title; an empty key matches nothing. Every title
     * must be non-null.
     * The result keeps completedList order and is not sorted.
     */
    public List<DownloadInfo> searchCompleted(String key) {
        List<DownloadInfo> temp = completedList;
        if (CollectionUtils.isEmpty(temp) || TextUtils.isEmpty(key)) {
            return null;
        }

        List<DownloadInfo> result = new ArrayList<>();
        for (DownloadInfo info : temp) {
            if (info.getDownloadState() == 5 && !Validation.isHiddenMode(info.getDownloadMode())) {
                // Both sides are lowercased in the default locale, so the key "CAT" matches the
                // title "Funny cats".
                if (info.getTitle().toLowerCase().contains(key.toLowerCase())) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * Reloads the lists from the engine and re-posts every MultiDownloadEvent as a
     * DownloadsChangedEvent, so list screens only need to listen for one event type.
     */
    private NotificationListener<MultiDownloadEvent> appListener = new NotificationListener<MultiDownloadEvent>() {
        @Override
        public void onNotify(String key, MultiDownloadEvent e) {
            loadLists();
            NotificationCenter.getInstance().post(new DownloadsChangedEvent());
        }
    };

    // Newest first by tracer time, then by id; ties broken by title.
    Comparator<DownloadInfo> byCreateTime = new Comparator() {
        // The first two compares take b before a, so larger values sort first. With a.createTime
        // 100 and b.createTime 200 the result is positive, and a sorts after b.
        public int compareInfos(DownloadInfo aInfo, DownloadInfo bInfo) {
            int cResult = NumberUtils.compare(bInfo.getTracer().createTime, aInfo.getTracer().createTime);
            if (cResult == 0) {
                cResult = NumberUtils.compare(bInfo.getId(), aInfo.getId());
                if (cResult == 0) {
                    cResult = ObjectUtils.compare(aInfo.getTitle(), bInfo.getTitle(), String.CASE_INSENSITIVE_ORDER);
                }
            }

            return cResult;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInfos((DownloadInfo) lhs, (DownloadInfo) rhs);
        }
    };

    /**
     * Same ordering as byCreateTime, but keyed on the tracer's finishTime; used for every
     * completed list.
     */
    Comparator<DownloadInfo> byFinishTime = new Comparator() {
        public int compareInfos(DownloadInfo aInfo, DownloadInfo bInfo) {
            int cResult = NumberUtils.compare(bInfo.getTracer().finishTime, aInfo.getTracer().finishTime);
            if (cResult == 0) {
                cResult = NumberUtils.compare(bInfo.getId(), aInfo.getId());
                if (cResult == 0) {
                    cResult = ObjectUtils.compare(aInfo.getTitle(), bInfo.getTitle(), String.CASE_INSENSITIVE_ORDER);
                }
            }

            return cResult;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareInfos((DownloadInfo) lhs, (DownloadInfo) rhs);
        }
    };

    /**
     * info must be non-null, since its key is read. The cached entry is removed by equals, and
     * then the engine deletes by key.
     */
    public void deleteDownload(DownloadInfo info) {
        completedList.remove(info);
        DownloadEngine.getInstance().delete(info.getKey(), true);

        NotificationCenter.getInstance().post(new DownloadsChangedEvent());
    }

    public void deleteDownloadByKey(String key) {
        // The break right after remove ends the for-each, because continuing to iterate after a
        // removal would throw ConcurrentModificationException. The engine delete and the event
        // still run when no cached entry matches.
        for (DownloadInfo info : completedList) {
            if (key.equals(info.getKey())) {
                completedList.remove(info);
                break;
            }
        }

        DownloadEngine.getInstance().delete(key, true);

        NotificationCenter.getInstance().post(new DownloadsChangedEvent());
    }

    /**
     * Same steps as deleteDownloadByKey, applied to the pending list.
     */
    public void deletePendingByKey(String key) {
        for (DownloadInfo info : pendingList) {
            if (key.equals(info.getKey())) {
                pendingList.remove(info);
                break;
            }
        }

        DownloadEngine.getInstance().delete(key, true);

        NotificationCenter.getInstance().post(new DownloadsChangedEvent());
    }

    /**
     * On completed, the info moves from pending to completed once and listeners are told. On
     * deleted, it is only dropped from pending, and no change event is posted.
     */
    private NotificationListener<DownloadEvent> downloadListener = new NotificationListener<DownloadEvent>() {
        @Override
        public void onNotify(String key, DownloadEvent event) {
            if (event.state == DownloadState.completed) {
                if (!completedList.contains(event.info)) completedList.add(event.info);
                // Removal uses equals, so event.info leaves the pending list only if it equals the
                // cached entry.
                pendingList.remove(event.info);
                NotificationCenter.getInstance().post(new DownloadsChangedEvent());
            } else if (event.state == DownloadState.deleted) {
                pendingList.remove(event.info);
            }
        }
    };

    /**
     * Counts the whole cached completed list, including hidden entries and entries in any state,
     * so it can differ from getCompletedList().size().
     */
    public int getCompletedCount() {
        return completedList.size();
    }
}
