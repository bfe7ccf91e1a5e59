/*
 * Subclasses add @JavascriptInterface entry points, parse what the page sends, and pass a Video or
 * null to onVideoProbed, which forwards it to the current ProbeSession. Calls arrive on the
 * WebView's bridge thread while the session and injectedUrl are set elsewhere, which is why those
 * fields are volatile. Debug output goes to files on external storage only when write permission
 * is held.
 */
package com.ralsadex.vshining.video.probe;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.ProbeSession;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the objects added to the WebView as window.&lt;name&gt;. Page scripts call the annotated
 * methods; subclasses hand what they parsed to the session through onVideoProbed.
 */
public class JsBridge {
    /**
     * The page URL whose injected script last reported injectSuccess; null after a refresh, so
     * JsInjector.matchesInjectedUrl lets the reloaded page be injected again.
     */
    public static volatile String injectedUrl;

    /**
     * The window name the page uses; the no-argument constructor leaves it null.
     */
    private final String name;
    /**
     * May be replaced or cleared while a bridge call runs; onVideoProbed reads it only once.
     */
    private volatile ProbeSession session;

    public JsBridge() {
        this(null);
    }

    public JsBridge(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSession(ProbeSession session) {
        this.session = session;
    }

    @JavascriptInterface
    public void onLoad(String url) {
        AppLogger.debug("JsBridge", "onLoad url: %s", url);
    }

    @JavascriptInterface
    public void injectSuccess(String url) {
        AppLogger.debug("JsBridge", "%s injected into %s", name, url);
        // Static, so the last report from any bridge instance wins.
        injectedUrl = url;
    }

    @JavascriptInterface
    public void debugOutputSource(String url, String html) {
        AppLogger.debug("JsBridge", "debugOutputSource url: %s", url);
        writeDebugFile("page_source.html", html);
    }

    /**
     * A null video reports that the page holds nothing to download.
     */
    protected void onVideoProbed(String url, Video video) {
        // Copied to a local so the null check and the call use the same session even if setSession
        // runs in between.
        ProbeSession current = session;
        if (current != null) {
            current.onVideoResolved(url, video, video != null);
        }
    }

    /**
     * Writes the raw probe data to GoTube/&lt;source&gt;_data.json, overwriting the last one.
     */
    protected void debugProbeData(VideoSource source, String data) {
        writeDebugFile(source + "_data.json", data);
    }

    private void writeDebugFile(String fileName, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Context context = StorageHelper.getInstance().getContext();
        // Without storage permission the file is silently skipped; nothing here asks for the
        // permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "GoTube");
        // mkdir makes only the GoTube folder itself, directly under the storage root.
        if (!dir.exists() && !dir.mkdir()) {
            AppLogger.error("JsBridge", "DEBUGGER > failed to mkdir");
            return;
        }
        FileOutputStream out = null;
        try {
            // false opens the file for overwrite, so each call replaces the previous file.
            out = new FileOutputStream(new File(dir, fileName), false);
            out.write(text.getBytes("utf-8"));
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
