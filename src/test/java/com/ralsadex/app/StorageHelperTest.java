/*
 * Checks that StorageHelper creates its directory tree under the app's external files folder and
 * that a second initialize keeps the same instance.
 */
package com.ralsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralsadex.base.utils.DirType;
import com.ralsadex.base.utils.DownloadDirUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Test
    public void directoriesAreMadeUnderTheAppFolderOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the static flag so initialize runs fresh even if another test already ran it.
        StorageHelper.initialized = false;
        assertTrue(StorageHelper.initialize(context));
        File root = new File(context.getExternalFilesDir(null), "GoTube");
        assertEquals(root, StorageHelper.getDirectory(DirType.root));
        for (DirType type : new DirType[]{DirType.log, DirType.image, DirType.crash, DirType.cache, DirType.video}) {
            File dir = StorageHelper.getDirectory(type);
            // Each directory is named after its type's value() and must exist after initialize.
            assertEquals(new File(root, type.value()), dir);
            assertTrue(dir.isDirectory());
        }
        DownloadDirUtils helper = StorageHelper.getInstance();
        assertTrue(StorageHelper.initialize(context));
        // A repeated initialize still returns true and does not replace the instance.
        assertSame(helper, StorageHelper.getInstance());
    }
}
