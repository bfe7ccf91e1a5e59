/*
 * Starts the process-wide services when the app launches: a persistent cookie store for java.net
 * connections, version data, crash reporting, storage directories, logging and optional page
 * tracking. It then sets up the download manager, registering data-access and converter factories
 * for videos and media resources. It also wires the manager's callbacks into the notification
 * handler, the notification bus and the pending-download counter. Finally it creates a looper
 * named "io", starts the core service and resumes every download whenever the network becomes
 * reachable over Wi-Fi.
 */
package com.ralsadex.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.activity.PageLifecycleCallbacks;
import com.ralsadex.base.utils.DeviceUtils;
import com.ralsadex.base.utils.PersistentCookieStore;
import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.service.CoreService;
import com.ralsadex.vshining.main.DownloadCounter;
import com.ralsadex.vshining.video.MediaConverter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.MediaResourceDao;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoDao;
import com.ralsadex.vshining.video.VideoDownloadHandler;
import com.ralsadex.wink.DownloadListener;
import com.ralsadex.wink.DownloadManager;
import com.ralsadex.wink.DownloadManagerBuilder;
import com.ralsadex.wink.module.DownloadModule;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadState;
import com.tencent.bugly.crashreport.CrashReport;
import com.briteria.common.config.LooperCenter;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.network.NetworkHelper;
import com.briteria.framework.notification.NotificationCenter;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class EApplication extends Application {

    /**
     * Initialize application's logs.
     */
    private void initLogging() {
        AppLogger.init(false, Log.VERBOSE);
    }

    /**
     * tencent initialization
     */
    private void initCrashReporting() {
        // Crash reports carry the manifest's CHANNEL meta-data value when present, and the device
        // ID only when it is non-empty and passes validation.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        String channelId = VersionUtils.getMetaData(this, "CHANNEL");
        if (!TextUtils.isEmpty(channelId)) {
            strategy.setAppChannel(channelId);
        }

        strategy.setAppReportDelay(20000);
        String IMEI = DeviceUtils.getDeviceId(this);
        if (!TextUtils.isEmpty(IMEI) && DeviceUtils.isValidDeviceId(IMEI)) {
            strategy.setDeviceID(IMEI);
        }
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
        // This check is looser than the device ID one above: any non-empty ID becomes the user ID,
        // valid or not.
        if (!TextUtils.isEmpty(IMEI)) {
            CrashReport.setUserId(IMEI);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 9 on, every java.net cookie is kept in the persistent store and accepted from
        // any host.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            PersistentCookieStore store = new PersistentCookieStore(getApplicationContext());
            CookieHandler.setDefault(new CookieManager(store, CookiePolicy.ACCEPT_ALL));
        }
        VersionUtils.init(this);

        initCrashReporting();
        StorageHelper.initialize(this);
        initLogging();

        // Page tracking callbacks are registered unless version data marks tracking as disabled.
        if (!VersionUtils.isPageTrackingDisabled(this)) {
            registerActivityLifecycleCallbacks(new PageLifecycleCallbacks());
        }

        NetworkHelper.getInstance().init(this);
        // The download manager is initialised here, and the getInstance calls below rely on this
        // having run first.
        DownloadManager.init(this, new DownloadModule() {

            @Override
            public void registerComponents(Context context, DownloadManager manager) {
                // MediaResource gets two registrations, a data-access factory and a converter
                // factory, alongside the Video data-access factory.
                manager.register(Video.class, new VideoDao.Factory());
                manager.register(MediaResource.class, new MediaResourceDao.Factory());
                manager.register(MediaResource.class, new MediaConverter.Factory());
            }

            @Override
            public void applyOptions(Context context, DownloadManagerBuilder builder) {
                builder.setUserAgent("Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6P Build/MTC19T; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.117 Mobile Safari/537.36");
                builder.setDebug(true);
            }
        });

        // Resource-level events become system notifications, while task-level events are reposted
        // as DownloadEvent or MultiDownloadEvent objects to subscribers of the notification bus.
        DownloadManager.getInstance().setResourceListener(new NotificationHandler(this));
        DownloadManager.getInstance().setDownloadListener(new DownloadListener() {
            @Override
            public void onTaskUpdated(DownloadInfo info) {
                NotificationCenter.getInstance().post(DownloadEvent.forInfo(info));
            }

            @Override
            public void onTaskStateChanged(DownloadInfo info, DownloadState state) {
                NotificationCenter.getInstance().post(DownloadEvent.forStateChange(info, state));
                // Each state change recomputes the uncompleted total so the shared counter stays
                // current; plain task updates leave it untouched.
                int uncompletedCount = DownloadManager.getInstance().getUncompletedCount();
                DownloadCounter.getInstance().updateCount(uncompletedCount);
            }

            @Override
            public void onTasksAdded(DownloadInfo... infos) {
                NotificationCenter.getInstance().post(new MultiDownloadEvent(MultiDownloadEvent.ADDED, infos));
            }

            @Override
            public void onTasksRemoved(DownloadInfo... infos) {
                NotificationCenter.getInstance().post(new MultiDownloadEvent(MultiDownloadEvent.REMOVED, infos));
            }
        });

        DownloadManager.getInstance().addHandler(new VideoDownloadHandler());
        // Seeds the counter at startup so it holds the right total before the first state change
        // arrives.
        DownloadCounter.getInstance().setCount(DownloadManager.getInstance().getUncompletedCount());

        LooperCenter.getInstance().createLooper("io", null);
        CoreService.startCoreService(this);

        NetworkHelper.getInstance().addStatusListener(new NetworkHelper.StatusListener(){
            @Override
            public void onStatusChanged(NetworkHelper.NetworkStatus status) {
                // Only a change to Wi-Fi resumes downloads; any other status does nothing here.
                if(status.equals(NetworkHelper.NetworkStatus.NetworkReachableViaWiFi))
                {
                    DownloadManager.getInstance().resumeAll();
                }
            }
        });
    }

    /**
     * Only delegates to the framework; nothing is released here.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback)
    {
        super.registerActivityLifecycleCallbacks(callback);
    }
}
