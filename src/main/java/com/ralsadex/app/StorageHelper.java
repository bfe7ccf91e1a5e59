/*
 * Builds the shared storage helper, stored in the inherited instance field, and prepares its
 * directories from DirectoryConfig under the name "GoTube". The manager is registered under "dir"
 * and exposed through getDirectory only after a successful prepare.
 */
package com.ralsadex.app;

import android.content.Context;

import com.ralsadex.base.utils.DownloadDirUtils;
import com.briteria.framework.storage.StorageManager;

public class StorageHelper extends DownloadDirUtils {
    public static boolean initialized = false;
    private StorageManager directory = null;


    private StorageHelper(Context context){
        super(context);
    }

    public static boolean initialize(Context context) {
        // After a successful setup, later calls return true at once; after a failed one, each call
        // builds a new helper and tries again.
        if(initialized && null!=instance){
            return true;
        }
        instance=new StorageHelper(context);
        initialized= ((StorageHelper)instance).setupDirectory();
        return initialized;
    }

    /**
     * Sets up the store directories described by {@code DirType}
     * and registers them under {@code dir}.
     */
    private boolean setupDirectory() {
        StorageManager manager = new StorageManager(new DirectoryConfig(getContext(), "GoTube"));
        if(manager.prepare()) {
            register("dir", manager);
            directory = manager;
            return true;
        }
        return false;
    }

    @Override
    public StorageManager getDirectory() {
        return directory;
    }
}
