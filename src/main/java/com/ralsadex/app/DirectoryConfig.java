package com.ralsadex.app;

import android.content.Context;

import com.ralsadex.base.utils.DirType;
import com.briteria.framework.storage.StorageConfig;
import com.briteria.framework.storage.StorageDir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Storage layout with five directories, one per DirType.
 */
public class DirectoryConfig extends StorageConfig {
    public DirectoryConfig(Context context, String name) {
        super(context,name);
    }

    private StorageDir createDirectory(DirType type) {
        // The directory name comes from type.toString() and the path from type.value().
        StorageDir urlHelper = new StorageDir(type.toString(), null);
        urlHelper.setPath(type.value());
        // Only the cache directory is auto-cleaned. Its expiry is 1000 * 60 * 60 * 24 = 86,400,000
        // ms.
        if (type.equals(DirType.cache)) {
            urlHelper.setAutoClean(true);
            // one day
            urlHelper.setExpireTime(1000 * 60 * 60 * 24);
        }
        return urlHelper;
    }

    @Override
    protected Collection<StorageDir> getDirectories() {
        List<StorageDir> cores = new ArrayList<>();
        cores.add(createDirectory(DirType.log));
        cores.add(createDirectory(DirType.image));
        cores.add(createDirectory(DirType.crash));
        cores.add(createDirectory(DirType.cache));
        cores.add(createDirectory(DirType.video));
        return cores;
    }
}
