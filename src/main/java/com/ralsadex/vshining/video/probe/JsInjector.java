/*
 * Loads a named script and injects it into the page shown in a WebView as a script element, then
 * optionally reports success through a named JavaScript bridge. Scripts come from one of two
 * places, chosen once per process. The first is a "js" asset directory. The second is a "data.dat"
 * zip asset extracted into the private "jscache" directory, and it is extracted again only when
 * its hash differs from the one saved in preferences. The static cacheMode is shared by all
 * instances, while each instance keeps the first script it reads.
 */
package com.ralsadex.vshining.video.probe;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ralsadex.base.utils.AssetUtils;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.crypto.HashUtils;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.FileUtils;
import com.briteria.framework.util.HexUtils;
import com.briteria.framework.util.PreferenceStore;
import com.briteria.framework.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class JsInjector implements PageListener {
    /**
     * Once nonzero it never changes. If neither asset exists, or extraction fails, it stays 0 and
     * prepareCache tries again on each readScript call.
     */
    private static volatile int cacheMode = 0;//0 none, 1 assets, 2 extracted cache dir

    /**
     * Compares against JsBridge.injectedUrl. TextUtils.equals treats two nulls as equal, so a null
     * url matches while nothing has been injected.
     */
    protected boolean matchesInjectedUrl(String url) {
        return TextUtils.equals(JsBridge.injectedUrl, url);
    }

    /**
     * Returns null while cacheMode is 0. For scriptName "a.js", mode 1 reads the asset "js/a.js"
     * and mode 2 reads "a.js" inside the jscache directory.
     */
    public static String readScript(Context context, String scriptName) throws IOException {
        String jsCode = null;
        prepareCache(context);
        if (cacheMode == 1) {
            jsCode = AssetUtils.readText(context, "js" + File.separator + scriptName, "utf-8");
        } else if (cacheMode == 2) {
            jsCode = readCacheFile(context, scriptName, "utf-8");
        }
        return jsCode;
    }

    /**
     * A missing file throws FileNotFoundException to the caller. The stream is closed in every
     * case.
     */
    private static String readCacheFile(Context context, String scriptName, String charset) throws IOException {
        String result;
        File dir = context.getDir("jscache", 0);
        FileInputStream is = null;
        try {
            File file = new File(dir, scriptName);
            is = new FileInputStream(file);
            result = StreamUtils.readString(is, charset);
        } finally {
            IoUtils.closeQuietly(is);
        }
        return result;
    }

    /**
     * The "js" asset directory wins over data.dat. When extraction throws, the error is only
     * logged and the mode stays 0.
     */
    private static void prepareCache(Context context) {
        if (!isCacheReady()) {
            //check assets js first
            if (AssetUtils.hasDirectory(context, "js")) {
                cacheMode = 1;
            } else if (AssetUtils.hasFile(context, "data.dat")) {
                try {
                    updateCache(context);
                    cacheMode = 2;
                } catch (IOException e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    /**
     * Existing files are overwritten. An error while writing one entry is logged and propagates,
     * as do errors reading the archive itself.
     */
    static void extractZip(Context context, byte[] cacheZip) throws IOException {
        // The same directory that readCacheFile reads from.
        File dir = context.getDir("jscache", 0);
        ZipInputStream zin = null;
        byte[] b = new byte[8192];
        try {
            zin = new ZipInputStream(new ByteArrayInputStream(cacheZip));
            ZipEntry ze;
            // Directory entries only create folders. File entries create their parent folder
            // first, because an archive may list a file without its directory entry.
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    FileUtils.ensureDir(new File(dir, ze.getName()));
                } else {
                    File file = new File(dir, ze.getName());
                    FileUtils.ensureDir(file.getParentFile());
                    FileOutputStream out = null;
                    BufferedOutputStream bos = null;
                    try {
                        // false opens the file for overwriting, so stale content from an earlier
                        // extraction is replaced, not appended to.
                        out = new FileOutputStream(file, false);
                        bos = new BufferedOutputStream(out, 8192);
                        int size;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each file receives only its own entry's bytes.
                        while ((size = zin.read(b, 0, 8192)) != -1) {
                            bos.write(b, 0, size);
                        }
                        // Flushed here, since a failed flush inside closeQuietly would go unseen.
                        bos.flush();
                    } catch (IOException e) {
                        AppLogger.logException(e);
                        throw e;
                    } finally {
                        IoUtils.closeQuietly(bos);
                        IoUtils.closeQuietly(out);
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(zin);
        }
    }

    /**
     * The hex of HashUtils.hash over the whole data.dat is compared with the stored
     * "zip_cache_hash". Extraction runs when no matching hash is stored. The new hash is saved
     * only after extractZip returns, so a failed extraction is tried again next time.
     */
    private static void updateCache(Context context) throws IOException {
        String cacheMd5 = PreferenceStore.getString(context, "zip_cache_hash");
        byte[] data = AssetUtils.readBytes(context, "data.dat");
        byte[] digest = HashUtils.hash(data);
        String dataMd5 = HexUtils.toHex(digest);
        if (!dataMd5.equals(cacheMd5)) {
            extractZip(context, data);
            PreferenceStore.putString(context, "zip_cache_hash", dataMd5);
        }
    }

    private static boolean isCacheReady() {
        return cacheMode != 0;
    }

    /**
     * Set from the first non-empty read and then reused. Once it is set, the jsFileName of later
     * injectJs calls is ignored for this instance.
     */
    private String injectScript = null;
    /**
     * Set by ProberRegistry.createInjector. It stays null when no bridge is registered for the
     * source.
     */
    private String bridgeName = null;

    public String getBridgeName() {
        return bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    /**
     * Does nothing here. Subclasses override it to react to page progress.
     */
    @Override
    public void onPageProgress(WebView webView, String url, int progress) {

    }

    /**
     * Returns without touching the page when the script cannot be read or is empty. IOException
     * from reading the script reaches the caller.
     */
    protected void injectJs(final Context context, final WebView webView,
                            final String jsFileName) throws IOException {
        AppLogger.e("JsProber", "injectJs->start");

        String scripts = injectScript;
        if (TextUtils.isEmpty(scripts)) {
            scripts = readScript(context, jsFileName);
            if (TextUtils.isEmpty(scripts))
                return;
            injectScript = scripts;
        }

        // adds the script element only once per page, then reports to the bridge if one is set
        String js = "var newscript = document.getElementById('tcl_inject_script');"
                + "if (newscript == null || newscript == undefined) {"
                + "var newscript = document.createElement('script');"
                + "newscript.id='tcl_inject_script';newscript.text=" + JSONObject.quote(scripts) + ";"
                + "document.body.appendChild(newscript);";

        if (!TextUtils.isEmpty(getBridgeName())) {
            js += "window." + getBridgeName() + ".injectSuccess(window.location.href);";
        }
        js += "}";
        // A "javascript:" URL runs the code in the page currently loaded, without navigating away.
        webView.loadUrl("javascript: " + js);
        AppLogger.e("JsProber", "injectJs->end");
    }
}
