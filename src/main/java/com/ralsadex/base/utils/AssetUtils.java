/*
 * Opens files packaged in the app's assets and reads them whole, as text or as bytes, or checks
 * whether a path exists; try-with-resources closes each stream.
 */
package com.ralsadex.base.utils;

import android.content.Context;

import com.briteria.framework.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's assets.
 */
public class AssetUtils {

    public static String readText(Context context, String path, String charsetName) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return StreamUtils.readString(in, charsetName);
        }
    }

    public static String readAsset(Context context, String path, String charsetName) throws IOException {
        return readText(context, path, charsetName);
    }

    public static byte[] readBytes(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return StreamUtils.readBytes(in);
        }
    }

    public static boolean hasDirectory(Context context, String dir) {
        try {
            String[] names = context.getAssets().list(dir);
            // AssetManager.list gives an empty array both for a missing path and for a file, so
            // only a directory with entries counts.
            return names != null && names.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasFile(Context context, String path) {
        // Opening the stream is the test itself: it fails for a missing path, and the stream is
        // closed at once.
        try (InputStream in = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
