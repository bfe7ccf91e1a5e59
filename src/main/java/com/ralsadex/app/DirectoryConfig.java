/*
 * Lists the storage directories the storage manager prepares, one per kind in a fixed order: log,
 * image, crash, cache, video. Each is named by its kind's string form and placed at the kind's
 * path value; only the cache directory cleans itself.
 */
package com.ralsadex.app;

import android.content.Context;

import com.ralsadex.base.utils.DirType;
import com.briteria.framework.storage.StorageConfig;
import com.briteria.framework.storage.StorageDir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DirectoryConfig extends StorageConfig {
    public DirectoryConfig(Context context, String name) {
        super(context,name);
    }

    private StorageDir createDirectory(DirType type) {
        StorageDir dir = new StorageDir(type.toString(), null);
        dir.setPath(type.value());
        if (type.equals(DirType.cache)) {
            // The expire time works out as 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
            dir.setAutoClean(true);
            // one day
            dir.setExpireTime(1000 * 60 * 60 * 24);
        }
        return dir;
    }

    @Override
    protected Collection<StorageDir> getDirectories() {
        List<StorageDir> dirs = new ArrayList<>();
        dirs.add(createDirectory(DirType.log));
        dirs.add(createDirectory(DirType.image));
        dirs.add(createDirectory(DirType.crash));
        dirs.add(createDirectory(DirType.cache));
        dirs.add(createDirectory(DirType.video));
        return dirs;
    }
}
