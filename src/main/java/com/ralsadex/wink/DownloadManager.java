/*
 * Builds the download stack in a fixed order. init lets the module apply options to a builder,
 * builds the manager and lets the module register factories. Building the manager opens
 * WinkDatabase, creates the dao and loader registries and registers the DownloadInfo dao. init
 * then creates the engine with the tasks dao. add checks the resource and the network policy, then
 * either reuses an existing task or writes the resource through its loader's store, saves it and
 * hands a new DownloadInfo to the engine. engine exists only after init, so the listener setters,
 * addHandler and add need init to have finished.
 */
package com.ralsadex.wink;

import android.content.Context;
import android.text.TextUtils;

import com.briteria.framework.network.NetworkHelper;
import com.briteria.framework.util.PreferenceStore;
import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.dao.DaoFactory;
import com.ralsadex.wink.dao.DaoRegistry;
import com.ralsadex.wink.dao.WinkDatabase;
import com.ralsadex.wink.loader.LoaderFactory;
import com.ralsadex.wink.loader.LoaderRegistry;
import com.ralsadex.wink.loader.ResourceLoader;
import com.ralsadex.wink.loader.ResourceStore;
import com.ralsadex.wink.module.DownloadModule;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadState;
import com.ralsadex.wink.util.HttpClientManager;
import com.ralsadex.wink.util.Logger;

import java.io.File;

/**
 * Entry point of the download engine: init builds it from a DownloadModule, add starts a
 * download of a resource.
 */
public class DownloadManager {
    private static DownloadManager instance;

    private final Context context;
    private final DownloadConfig config;
    private final DaoRegistry daoRegistry;
    private final LoaderRegistry loaderRegistry;
    private DownloadEngine engine;

    /* package */ DownloadManager(Context context, DownloadConfig config) {
        this.context = context;
        this.config = config;
        // WinkDatabase.init closes and replaces any database helper that is already open.
        WinkDatabase.init(context);
        daoRegistry = new DaoRegistry(context);
        loaderRegistry = new LoaderRegistry(context);
        // Registered in the constructor, so the tasks dao is available when init asks for it.
        register(DownloadInfo.class, new DownloadInfo.Factory());
        Logger.setDebug(config.isDebug());
        HttpClientManager.setUserAgent(config.getUserAgent());
    }

    /**
     * The tasks are loaded after registerComponents, so that each finds its resource again.
     */
    public static void init(Context context, DownloadModule module) {
        DownloadManagerBuilder builder = new DownloadManagerBuilder(context);
        module.applyOptions(context, builder);
        DownloadManager manager = builder.build();
        module.registerComponents(context, manager);
        manager.engine = new DownloadEngine(manager.config,
                manager.daoRegistry.getDao(DownloadInfo.class, String.class));
        instance = manager;
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public <T> void register(Class<T> entryClass, DaoFactory<String, T> factory) {
        daoRegistry.registerFactory(entryClass, String.class, factory);
    }

    public <T> void register(Class<T> resourceClass, LoaderFactory<T, String> factory) {
        loaderRegistry.registerFactory(resourceClass, String.class, factory);
    }

    public void setResourceListener(ResourceListener listener) {
        engine.resourceListener = listener;
    }

    public void setDownloadListener(DownloadListener listener) {
        engine.downloadListener = listener;
    }

    public void addHandler(RequestCallback handler) {
        engine.handlers.add(handler);
    }

    /**
     * Returns 0 for a new task, 4096 when the task is running or done, 4097 when it starts
     * again, -6 when the network the settings allow is down, 4099 when the folder has no room and
     * -1 for a resource that cannot be downloaded.
     */
    @SuppressWarnings("unchecked")
    public int add(Resource resource) {
        if (resource == null || TextUtils.isEmpty(resource.getUrl())) {
            return -1;
        }
        NetworkHelper network = NetworkHelper.getInstance();
        if (!network.isNetworkAvailable()
                || (!network.isWifi() && PreferenceStore.getBoolean(context, "wifi_status", true))) {
            return -6;
        }
        // Tasks are found by resource key, so adding the same resource twice never creates a
        // second task.
        DownloadInfo info = engine.get(resource.getKey());
        if (info != null) {
            int state = info.getDownloadState();
            if (state == DownloadState.completed.value() || state == DownloadState.waiting.value()
                    || state == DownloadState.downloading.value()) {
                return 4096;
            }
            // A pending, paused or failed task is queued again with its saved progress and path.
            engine.submit(info);
            return 4097;
        }
        Class<Resource> resourceClass = (Class<Resource>) resource.getClass();
        // The lookup uses the resource's runtime class. A resource with no registered loader is
        // refused with -1.
        ResourceLoader<Resource, String> loader = loaderRegistry.loaderFor(resourceClass, String.class);
        if (loader == null) {
            return -1;
        }
        // The target path is taken before the store write and stored in the task as an absolute
        // path.
        File file = loader.getFile(resource, loader.getKey(resource));
        ResourceStore<Resource> store = loader.load(resource);
        int code = store.write(resource, true);
        // Flush runs even when the write failed. A non-zero write code is returned to the caller
        // unchanged.
        store.flush();
        if (code != 0) {
            return code;
        }
        Dao<String, Resource> dao = daoRegistry.getDao(resourceClass, String.class);
        // Without a registered dao for the class, the resource itself is not saved, but the
        // download still starts.
        if (dao != null) {
            dao.save(resource);
        }
        engine.add(new DownloadInfo(resource, file.getAbsolutePath()));
        return 0;
    }

    public int getUncompletedCount() {
        return engine.getUncompletedCount();
    }

    public void resumeAll() {
        engine.resumeAll();
    }
}
