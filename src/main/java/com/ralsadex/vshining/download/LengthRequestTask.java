/*
 * Finds a media resource's total size by requesting a single byte and reading the total from the
 * Content-Range reply. doInBackground runs fetchLength on the worker thread; it checks the URL,
 * makes the OkHttp call through fetchTotalLength and turns the outcome into a code, 0 on success
 * or a negative error. On success the size is written into the resource itself. The result goes on
 * the main thread to a listener held only weakly. cancelRequest cancels the task and aborts a call
 * in flight, and then no result is delivered.
 */
package com.ralsadex.vshining.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralsadex.base.utils.HttpUtils;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.HttpErrorMapper;
import com.ralsadex.wink.request.NetworkIOException;
import com.ralsadex.wink.util.IoUtils;
import com.ralsadex.wink.util.Logger;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LengthRequestTask extends AsyncTask<MediaResource, Object, Integer> {
    private static final String LOGTAG = "LengthRequest";

    /**
     * Weak, so a task does not keep its listener alive; if the listener has been collected, the
     * result is dropped.
     */
    private final WeakReference<LengthResultListener> listenerRef;
    private MediaResource resource;
    /**
     * Volatile because it is set on the worker thread and read by cancelRequest from another
     * thread.
     */
    private volatile Call call;

    public LengthRequestTask(LengthResultListener listener) {
        this(listener, null);
    }

    /**
     * A resource given here is used when execute passes none; fetchLength decides which one wins.
     */
    public LengthRequestTask(LengthResultListener listener, MediaResource resource) {
        listenerRef = new WeakReference<>(listener);
        this.resource = resource;
    }

    private int mapErrorCode(int code) {
        return HttpErrorMapper.toErrorCode(code);
    }

    /**
     * Asks for bytes 1-1: position 1 and length 1 give an end of 1 + 1 - 1 = 1, a single byte.
     * Cookies the WebView stored for the URL are sent along; a failure while reading them is only
     * logged.
     */
    private Request buildRequest(String url) {
        Request.Builder builder = new Request.Builder();

        long position = 1L;
        long length = 1L;
        builder.header("Range", "bytes=" + position + "-" + (position + length - 1));

        builder.url(url);

        String userAgent = HttpUtils.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            builder.header("User-Agent", userAgent);
        }

        try {
            String cookies = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookies)) {
                Logger.debug(LOGTAG, "cookie length: %d", cookies.length());
                builder.addHeader("cookie", cookies);
            }
        } catch (Exception e) {
            AppLogger.printStackTrace(e);
        }

        Logger.debug(LOGTAG, "create okhttp length request for url %s", url);

        return builder.build();
    }

    private long fetchTotalLength(String url) throws IOException {
        Request request = buildRequest(url);
        Call call = HttpUtils.getClient().newCall(request);
        // Kept while the call blocks so cancelRequest can abort it. It is stored before the check
        // below, so a cancel either is seen here or finds the call to abort.
        this.call = call;
        if (isCancelled()) {
            throw new NetworkIOException("Canceled", -5);
        }

        Response response = call.execute();
        this.call = null;

        Logger.debug(LOGTAG, "fetchTotalLength result: %d", response.code());

        try {
            if (!response.isSuccessful()) {
                // Error statuses are mapped to the app's error codes and carried in the exception
                // up to fetchLength.
                throw new NetworkIOException("fetchTotalLength failed!", mapErrorCode(response.code()));
            }

            String contentRange = response.header("Content-Range", null);
            if (TextUtils.isEmpty(contentRange)) {
                Logger.warn(LOGTAG, "not support ranges");
                return -1;
            } else {
                AppLogger.debug(LOGTAG, "Content-Range: %s", contentRange);
                // Example: bytes 1-1/52428800 gives 52428800 after the last slash; a reply with no
                // slash gives -1.
                int pos = contentRange.lastIndexOf('/');
                if (pos < 0) {
                    return -1;
                }

                // An unknown total ("bytes 1-1/*") is no usable range either.
                try {
                    return Long.parseLong(contentRange.substring(pos + 1));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        } finally {
            // The body is closed on every path, including the early returns and the thrown error.
            IoUtils.closeQuietly(response.body());
        }
    }

    /**
     * The argument wins over the constructor's resource when both are given; if only one is given,
     * it is used for both; if neither is given, this throws. The chosen resource is the one
     * deliverResult hands back.
     */
    protected Integer fetchLength(MediaResource... params) {
        MediaResource target = params[0];

        if (resource == null && target != null) {
            resource = target;
        } else if (resource != null && target == null) {
            target = resource;
        } else if (resource == target && null == resource) {
            throw new IllegalStateException("no params for it!");
        } else if (resource != target){
            resource = target;
        }

        // An empty URL is treated as a caller error and throws rather than returning a code.
        if (TextUtils.isEmpty(target.getUrl())) {
            throw new IllegalStateException("cannot get length for media resource for none url");
        }

        try {
            URL url = new URL(target.getUrl());
            // Only http and https are requested. Any other scheme returns -10 and a malformed URL
            // returns -1, both without touching the network.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                // not a direct http(s) download
                return -10;
            }
        } catch (MalformedURLException e) {
            AppLogger.printStackTrace(e);
            return -1;
        }

        int error;
        if (isCancelled()) {
            error = -5;
        } else {
            // Timeouts give -7. Interruptions, including those from cancel(true), and the Canceled
            // message from an aborted call give -5. Any other IO error gives -4.
            try {
                long totalLength = fetchTotalLength(target.getUrl());
                Logger.debug(LOGTAG, "fetch the total length: %d", totalLength);

                // Written on the worker thread into the shared resource, which the adapter reads
                // when it next binds the row.
                if (totalLength > 0) {
                    target.sizeInBytes = totalLength;
                    error = 0;
                } else {
                    // server gave no usable Content-Range
                    error = -3;
                }
            } catch (SocketTimeoutException e) {
                Logger.printStackTrace(e);
                error = -7;
            } catch (InterruptedIOException e) {
                Logger.printStackTrace(e);
                error = -5;
            } catch (NetworkIOException e) {
                Logger.printStackTrace(e);
                error = e.code();
            } catch (IOException e) {
                Logger.printStackTrace(e);
                if ("Canceled".equals(e.getMessage())) {
                    error = -5;
                } else {
                    error = -4;
                }
            }
        }

        return error;
    }

    /**
     * Guarded so repeated calls do nothing. cancel(true) interrupts the worker, and the stored
     * call, if any, is aborted so a blocking execute returns at once.
     */
    public void cancelRequest() {
        if (!isCancelled()) {
            cancel(true);

            final Call call = this.call;
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }


    /**
     * Runs on the main thread from onPostExecute; a task cancelled before it finishes gets
     * onCancelled instead and never reaches here.
     */
    protected void deliverResult(Integer result) {
        super.onPostExecute(result);

        LengthResultListener listener = listenerRef.get();
        if (listener != null) {
            if (result == 0) {
                listener.onLengthFetched(this, resource);
            } else {
                listener.onLengthError(this, result, resource);
            }
        }
    }

    @Override
    protected Integer doInBackground(MediaResource... params) {
       return fetchLength(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer integer) {
        deliverResult(integer);
    }

    public static interface LengthResultListener {
        public void onLengthFetched(LengthRequestTask task, MediaResource resource);

        public void onLengthError(LengthRequestTask task, int error, MediaResource resource);
    }
}
