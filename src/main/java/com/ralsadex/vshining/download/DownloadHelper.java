/*
 * Starts and resumes video downloads from the UI. It first checks the network, then applies a
 * policy for downloads over mobile data, and finally either resolves streams, offers a choice of
 * resources, or submits a resource to DownloadManager. Two switches drive the mobile-data policy.
 * The stored wifi_status preference, true by default, makes every mobile download ask for
 * confirmation until the user accepts; accepting stores false. The static wifiConfirmEnabled flag
 * then gives a single reminder per process. Stream resolution runs in ResolveTask under a
 * cancelable loading dialog held in a static field, and a successful result leads back into
 * downloadOrSelect.
 */
package com.ralsadex.vshining.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.activity.BaseActivity;
import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.DisplayHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.main.Analytics;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoStreamFactory;
import com.ralsadex.vshining.video.VideoStreamUriGetter;
import com.ralsadex.vshining.video.VideoTracker;
import com.ralsadex.wink.DownloadManager;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.common.config.ActivityTracker;
import com.briteria.common.config.LooperCenter;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.network.NetworkHelper;
import com.briteria.framework.util.ActivityRunnable;
import com.briteria.framework.util.ListUtils;
import com.briteria.framework.util.PreferenceStore;

import gotube.video.downloader.lite.R;

import java.lang.ref.WeakReference;

public class DownloadHelper {

    /**
     * Passing no resource means the video is resolved or offered for selection, never submitted
     * directly.
     */
    public static void startDownload(final Activity activity, final Video video) {
        downloadVideo(activity, video, null);
    }

    public static void downloadVideo(final Activity activity, final Video video, final MediaResource resource) {
        // Dialogs and toasts need the UI thread, so off-thread calls re-post this same call
        // through the activity.
        if (!VersionUtils.isMainThread()) {
            activity.runOnUiThread(new ActivityRunnable<Activity>(activity) {
                @Override
                protected void perform(Activity act) {
                    downloadVideo(act, video, resource);
                }
            });
        } else {
            if (!NetworkHelper.getInstance().isNetworkAvailable()) {
                ToastHelper.showToastResId(activity, R.string.toast_fail_none_network, false);
            } else {
                // With wifiStatus true and no wifi, the confirm dialog is shown. With wifiStatus
                // false, no wifi and reminders enabled, a one-time reminder is shown. Otherwise
                // the download proceeds at once.
                boolean wifiStatus = readWifiStatus(activity);
                if (wifiStatus && !NetworkHelper.getInstance().isWifi()) {
                    DialogHelper.showResAlertDialogTwoButtons(activity, 0, R.string.tip_download_confirm,
                            R.string.btn_download_confirm, R.string.btn_cancel,
                            new ConfirmClickListener(activity, new ActivityRunnable<Activity>(activity) {
                                @Override
                                protected void perform(Activity act) {
                                    // use mobile network
                                    saveWifiStatus(act, false);
                                    // No resource leads to resolving or selecting for the video; a
                                    // resource leads to submitting it directly. The other two
                                    // paths below repeat this split.
                                    if (resource == null) {
                                        VideoTracker videoTracker = VideoTracker.getInstance();
                                        if (videoTracker != null) {
                                            videoTracker.setVideo(video);
                                        }
                                        downloadOrSelect(act, video);
                                    } else {
                                        submitDownloadResult(act, resource);
                                    }
                                }
                            }));

                } else if (!wifiStatus && !NetworkHelper.getInstance().isWifi() && isWifiConfirmEnabled()) {
                    // use background mobile network
                    // but only once
                    DialogHelper
                            .showResAlertDialogTwoButtons(activity, 0, R.string.tip_download_remind, R.string.btn_download_continue, R.string.btn_cancel,
                                    new ConfirmClickListener(activity, new ActivityRunnable<Activity>(activity) {
                                        @Override
                                        protected void perform(Activity act) {
                                            // Clearing the static flag stops further reminders
                                            // until the process restarts and the field is reset to
                                            // true.
                                            setWifiConfirm(false);
                                            if (resource == null) {
                                                VideoTracker videoTracker = VideoTracker.getInstance();
                                                if (videoTracker != null) {
                                                    videoTracker.setVideo(video);
                                                }
                                                downloadOrSelect(act, video);
                                            } else {
                                                submitDownloadResult(act, resource);
                                            }
                                        }
                                    }));
                } else {
                    if (resource == null) {
                        VideoTracker videoTracker = VideoTracker.getInstance();
                        if (videoTracker != null) {
                            videoTracker.setVideo(video);
                        }
                        downloadOrSelect(activity, video);
                    } else {
                        submitDownloadResult(activity, resource);
                    }
                }
            }

        }
    }

    /**
     * Process-wide and reset to true on each new process; only setWifiConfirm changes it.
     */
    private static boolean wifiConfirmEnabled = true;

    public static void setWifiConfirm(boolean value) {
        wifiConfirmEnabled = value;
    }

    /**
     * Returns true only on the direct path when submitDownload yields 0. The dialog paths return
     * false at once and report later through the callback. With no network, or no activity
     * available to show a dialog, the callback is never called.
     */
    public static boolean resumeDownload(Context context, final DownloadInfo info, final DownloadInfoCallback callback) {
        boolean result = false;
        // The info's resource must be a MediaResource, or this cast throws.
        final MediaResource resource = (MediaResource) info.getResource();
        if (!NetworkHelper.getInstance().isNetworkAvailable()) {
            ToastHelper.showToastResId(context, R.string.toast_fail_none_network, false);
        } else {
            boolean wifiStatus = readWifiStatus(context);
            if (wifiStatus && !NetworkHelper.getInstance().isWifi()) {
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    // A non-Activity context falls back to the top tracked activity; if that is
                    // null, the dialog is skipped without notice.
                    activity = ActivityTracker.getTopActivity();
                }
                if (activity != null) {
                    DialogHelper.showResAlertDialogTwoButtons(activity, 0, R.string.tip_download_confirm,
                            R.string.btn_download_confirm, R.string.btn_cancel,
                            new ConfirmClickListener(activity, new ActivityRunnable<Activity>(activity) {
                                @Override
                                protected void perform(Activity act) {
                                    // use mobile network
                                    saveWifiStatus(act, false);
                                    int result = submitDownload(act, resource);
                                    if (callback != null) {
                                        callback.onDownloadInfo(info, result);
                                    }
                                }
                            }));
                }
            } else if (!wifiStatus && !NetworkHelper.getInstance().isWifi() && isWifiConfirmEnabled()) {
                Activity activity;
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else {
                    activity = ActivityTracker.getTopActivity();
                }
                if (activity != null) {
                    // use background mobile network
                    // but only once
                    DialogHelper
                            .showResAlertDialogTwoButtons(activity, 0, R.string.tip_download_remind, R.string.btn_download_continue, R.string.btn_cancel,
                                    new ConfirmClickListener(activity, new ActivityRunnable<Activity>(activity) {
                                        @Override
                                        protected void perform(Activity act) {
                                            setWifiConfirm(false);
                                            int result = submitDownload(act, resource);
                                            if (callback != null) {
                                                callback.onDownloadInfo(info, result);
                                            }
                                        }
                                    }));
                }
            } else {
                int submit = submitDownload(context, resource);
                if (callback != null) {
                    callback.onDownloadInfo(info, submit);
                }
                // For example, add returns 4096, submitDownload turns it into 0, and the method
                // returns true.
                if (submit == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /****************************
     * private methods
     ***************************/
    private static void saveWifiStatus(Context context, boolean wifiStatus) {
        // Read and save share this key. The default of true in readWifiStatus makes a fresh
        // install ask before downloading over mobile data.
        PreferenceStore.putBoolean(context, "wifi_status", wifiStatus);
    }

    private static boolean readWifiStatus(Context context) {
        return PreferenceStore.getBoolean(context, "wifi_status", true);
    }

    private static boolean isWifiConfirmEnabled() {
        return wifiConfirmEnabled;
    }

    /**
     * 重新开始下载
     */
    private static int submitDownload(Context context, MediaResource resource) {
        // Turns the codes 4096 and 4097 into 0. The codes 4099 and -6 show the space and network
        // toasts and are returned unchanged. Any other code is returned with no toast; for
        // example, 4097 returns 0.
        int result = DownloadManager.getInstance().add(resource);
        if (result != 4097 && result != 4096) {
            if (result == 4099) {
                ToastHelper.showToastResId(context, R.string.toast_fail_space, false);
            } else if (result == -6) {
                ToastHelper.showToastResId(context, R.string.toast_fail_none_network, false);
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Only one loading dialog is tracked at a time, across all activities.
     */
    static Dialog loadingDialog;

    private static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * With no resources yet, the video is resolved first; ResolveTask calls back here once the
     * resources are filled. Otherwise a popup lets the user pick one resource to submit.
     */
    private static void downloadOrSelect(final Activity activity, final Video video) {
        if (ListUtils.isEmpty(video.resources)) {
            resolveAndDownload(activity, video);
        } else {
            DownloadOptionsPopup popup = new DownloadOptionsPopup(activity);
            popup.setListener(new DownloadOptionsPopup.PopupResultListener() {
                @Override
                public void onResourceSelected(MediaResource resource) {
                    submitDownloadResult(activity, resource);
                }

                @Override
                public void onPopupDismissed() {
                    AppLogger.print("DownloadHelper", "none option selected");
                }
            });
            popup.show(video);
        }
    }

    /**
     * Unlike submitDownload, this returns the raw code and also shows toasts for 0, 4097 and 4096.
     */
    private static int submitDownloadResult(final Context context, final MediaResource resource) {
        int result = DownloadManager.getInstance().add(resource);
        if (result == 0) {
            ToastHelper.showToastResId(context, R.string.toast_download_success, false);
        } else if (result == 4097) {
            ToastHelper.showToastResId(context, R.string.toast_download_again, false);
        } else if (result == 4096) {
            ToastHelper.showToastResId(context, R.string.toast_download_already, false);
        } else if (result == 4099) {
            ToastHelper.showToastResId(context, R.string.toast_fail_space, false);
        } else if (result == -6) {
            ToastHelper.showToastResId(context, R.string.toast_fail_none_network, false);
        }

        return result;
    }

    private static void resolveAndDownload(final Activity activity, Video video) {

        try {
            VideoStreamUriGetter getter = VideoStreamFactory.getInstance().createGetter(
                    activity, video.getSource());
            Analytics.markStart();
            ResolveTask task = new ResolveTask(getter, activity, video);
            // The dialog is created before execute, so it already exists when the task finishes
            // and dismisses it.
            showLoadingDialog(activity, task);
            task.execute();
        } catch (Exception e) {
            AppLogger.logException(e);
            // If createGetter or the task setup throws, any dialog already shown is cleared and a
            // resolve-failure toast is shown.
            dismissLoadingDialog();
            ToastHelper.showToastResId(activity, R.string.toast_fail_resolve_it, false);
        }
    }

    private static void showLoadingDialog(final Activity activity, final ResolveTask task) {
        // Dismisses any earlier dialog so the static field never loses track of a visible one.
        dismissLoadingDialog();
        loadingDialog = DialogHelper.showCancelableMessage(activity,
                R.string.tip_download_loading, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancelResolve is run on the io thread, either through BaseActivity or
                        // through the io looper, not inside the dialog's cancel callback.
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).runOnIoThread(new Runnable() {
                                @Override
                                public void run() {
                                    task.cancelResolve();
                                }
                            });
                        } else {
                            LooperCenter.getInstance().post("io", new Runnable() {
                                @Override
                                public void run() {
                                    task.cancelResolve();
                                }
                            });
                        }
                    }
                });
        // Touching outside does not cancel; only the cancel path, such as the back key, reaches
        // cancelResolve.
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Keeps the activity only weakly, so a running resolve does not hold a finished activity. Its
     * work maps to doResolve in the background, then to onResolved on success or
     * onResolveCancelled after a cancel.
     */
    private static class ResolveTask extends AsyncTask<Void, Void, Integer> {

        final VideoStreamUriGetter getter;
        final WeakReference<Activity> activityRef;
        final Video video;

        public ResolveTask(VideoStreamUriGetter getter, Activity activity, Video video) {
            this.getter = getter;
            this.activityRef = new WeakReference<>(activity);
            this.video = video;
        }

        protected Integer doResolve(Void... params) {
            // onResolved treats 0 as success and then reads video.resources.
            return getter.fetchVideoSteams(video);
        }

        public void cancelResolve() {
            // The isCancelled guard means repeated cancels call getter.cancel only once.
            if (!isCancelled()) {
                getter.cancel();
                cancel(true);
            }
        }

        protected void onResolveCancelled(Integer integer) {
            super.onCancelled(integer);
            dismissLoadingDialog();
        }

        protected void onResolved(final Integer integer) {
            super.onPostExecute(integer);
            // Results that arrive after a cancel are dropped.
            if (!isCancelled()) {
                Analytics.logResolveVideo(integer.intValue(), video.vid, video.resources == null ? 0 : video.resources.size());
                dismissLoadingDialog();
                Activity activity = activityRef.get();
                // A collected or finishing activity gets no toast and no popup.
                if (activity != null && !activity.isFinishing()) {
                    if (integer.intValue() == 0) {
                        // Even a result of 0 counts as a failure if no resource was resolved.
                        if (ListUtils.isEmpty(video.resources)) {
                            // no video stream resolved
                            ToastHelper.showToastResId(activity, R.string.toast_fail_resolve_it, false);
                        } else {
                            // for download
                            downloadOrSelect(activity, video);
                        }
                    } else {
                        ToastHelper.showToastResId(activity, R.string.toast_fail_resolve_it, false);
                    }
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return doResolve(params);
        }

        @Override
        protected void onCancelled(Integer integer) {
            onResolveCancelled(integer);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onResolved(integer);
        }
    }

    /**
     * Runs its action only for the positive button, 100 ms later on the activity's handler; other
     * buttons do nothing.
     */
    private static class ConfirmClickListener implements DialogInterface.OnClickListener {

        final Activity activity;
        final Runnable action;

        public ConfirmClickListener(Activity activity, Runnable action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DisplayHelper.getHandler(activity).postDelayed(action, 100L);
            }
        }
    }
}
