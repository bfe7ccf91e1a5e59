/*
 * Base class for fetchers that load a video's resource-info page and hand its body to a subclass
 * parser. fetchVideoSteams builds a GET for the video's resInfoUrl and adds any WebView cookies
 * for that URL. It runs the request synchronously on the calling thread through the shared HTTP
 * client and passes a successful body to parseContent. The result is an int status: 0 success, -1
 * request could not be built, -4 HTTP or IO failure, -5 cancelled, -7 socket timeout. cancel runs
 * on another thread and reaches the fetch through mCall and mIoThread, which hold the running call
 * and thread while a fetch is in progress.
 */
package com.ralsadex.vshining.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ralsadex.wink.util.HttpClientProvider;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractStreamUriGetter implements VideoStreamUriGetter {
    /**
     * The application context, so a long-lived getter holds no Activity.
     */
    private final Context mContext;
    /**
     * Never cleared. After one cancel, every later fetch on this instance returns -5 before any
     * network IO.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private volatile Call mCall;
    private volatile Thread mIoThread;

    public AbstractStreamUriGetter(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Keeps only type and subtype, dropping parameters. For example, "text/html; charset=utf-8"
     * becomes "text/html".
     */
    public static String mediaTypeToMime(MediaType mediaType) {
        return mediaType.type() + "/" + mediaType.subtype();
    }

    /**
     * Overridable hook that sets the URL, headers and method. Any exception thrown here makes
     * fetchVideoSteams return -1.
     */
    protected void buildStreamRequestWith(
        Request.Builder builder, Video video) {
        builder.header("X-Requested-With", getContext().getPackageName())
            .header("User-Agent",
                "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6P Build/MTC19T; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.117 Mobile Safari/537.36")
            .url(video.resInfoUrl)
            .get();
    }

    @Override
    public void cancel() {
        // A call from the fetch thread itself, for example inside parseContent, throws instead of
        // interrupting itself.
        if (Thread.currentThread() == mIoThread) {
            throw new IllegalStateException("cannot cancel network io in the same thread!");
        }
        // The flag is set first, so a fetch that has not reached its isCancelled check yet sees it
        // and returns -5.
        mCancelled.set(true);
        // Each field is read once into a local because the fetch thread may null it at any moment.
        Thread ioThread = mIoThread;
        if (ioThread != null) {
            ioThread.interrupt();
        }
        Call call = mCall;
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Writes nothing for empty content or without storage-write permission. Otherwise it
     * overwrites the file each time, since append is false.
     */
    protected void debugContent(VideoSource source, String content, String ext) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String tag = getClass().getSimpleName();
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        File dir = Environment.getExternalStorageDirectory();
        File subDir = new File(dir, "GoTube");
        if (subDir.exists() || subDir.mkdir()) {
            // For ext "html", the name is the source's toString followed by "_source.html".
            File file = new File(subDir, source + "_source." + ext);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, false);
                fos.write(content.getBytes("utf-8"));
                AppLogger.info(tag, "DEBUGGER > write %s result to %s", ext, file);
            } catch (IOException e) {
                AppLogger.logException(e);
            } finally {
                IoUtils.closeQuietly(fos);
            }
        } else {
            AppLogger.error(tag, "DEBUGGER > failed to mkdir");
        }
    }

    protected void debugHtml(VideoSource source, String content) {
        debugContent(source, content, "html");
    }

    protected void debugJson(VideoSource source, String content) {
        debugContent(source, content, "json");
    }

    @Override
    public int fetchVideoSteams(Video video) {
        int result;
        String tag = getClass().getSimpleName();
        AppLogger.trace(tag, "fetchVideoSteams");
        Request.Builder builder = new Request.Builder();
        try {
            buildStreamRequestWith(builder, video);
        } catch (Exception e) {
            AppLogger.logException(e);
            return -1;
        }

        // Cookie lookup failures are logged and swallowed, so the request still goes out, only
        // without a cookie.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(video.resInfoUrl);
            if (!TextUtils.isEmpty(cookie)) {
                AppLogger.debug(tag, "cookie length: %s", cookie.length());
                builder.addHeader("cookie", cookie);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        Request request = builder.build();
        Call call = HttpClientProvider.getClient().newCall(request);
        ResponseBody body = null;
        try {
            // Checked after the call is stored in mCall, so a cancel that already happened
            // returns -5 without network IO, and a later one finds the call to abort.
            mCall = call;
            mIoThread = Thread.currentThread();
            if (isCancelled()) {
                mCall = null;
                mIoThread = null;
                return -5;
            }
            // Blocks this thread until the response headers arrive. cancel can abort it by
            // cancelling the stored call or interrupting the thread.
            Response response = mCall.execute();
            AppLogger.debug(tag, "response: %s", response);
            body = response.body();
            // Cleared once a response exists, so a cancel from here on only interrupts the thread
            // and sets the flag.
            mCall = null;
            if (response.isSuccessful()) {
                // May be null when the server sends no Content-Type. It is passed to parseContent
                // as is.
                MediaType mediaType = body.contentType();
                AppLogger.debug(tag, "content-type: %s", mediaType);
                // Reads the whole body into memory. An IOException thrown by parseContent also
                // lands in the handlers below, normally as -4.
                parseContent(body.string(), mediaType, video);
                result = 0;
            } else {
                result = -4;
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            result = -7;
        } catch (InterruptedIOException e) {
            AppLogger.logException(e);
            result = -5;
        } catch (IOException e) {
            AppLogger.logException(e);
            // An IOException whose message is exactly "Canceled" is counted as a cancellation, not
            // a network error.
            if ("Canceled".equals(e.getMessage())) {
                result = -5;
            } else {
                result = -4;
            }
        } finally {
            IoUtils.closeQuietly(body);
        }

        if (result != 0) {
            // Any failure after a cancel request becomes -5. For example, a -4 from a connection
            // broken by cancel reports -5. A successful 0 stays 0 even if cancel came late.
            if ((result == -5 || isCancelled())) {
                result = -5;
            }
        }

        // Reached on every path after the early -5 return. The -1 path returned before these
        // fields were set.
        mCall = null;
        mIoThread = null;

        return result;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Called only for a 2xx response, on the fetch thread, with the full body text and the
     * possibly null media type.
     */
    protected abstract void parseContent(String content, MediaType mediaType, Video video) throws IOException;
}
