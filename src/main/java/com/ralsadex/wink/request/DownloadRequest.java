/*
 * Performs one HTTP GET of a task's URL into its local file with okhttp, resuming from the current
 * file length. execute runs on a worker thread and updates the DownloadInfo's sizes and tracer
 * while it reads. It returns a successful DownloadResponse, or throws NetworkIOException for
 * cancellation and mapped HTTP errors and a plain IOException for network or file failures. cancel
 * may come from another thread; the volatile call and canceled fields carry it across.
 */
package com.ralsadex.wink.request;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ralsadex.wink.HttpErrorMapper;
import com.ralsadex.wink.util.HttpClientManager;
import com.ralsadex.wink.util.IoUtils;
import com.ralsadex.wink.util.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * One HTTP transfer of a task into its local file. It goes on from the bytes the file already
 * holds with a Range request.
 */
public class DownloadRequest {
    private static final String LOGTAG = "DownloadRequest";
    private final DownloadInfo info;
    private final String userAgent;
    /**
     * Set once execute builds the call; cancel reads it to stop a transfer in flight.
     */
    private volatile Call call;
    private volatile boolean canceled;

    public DownloadRequest(DownloadInfo info, String userAgent) {
        this.info = info;
        this.userAgent = userAgent;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Setting the flag before reading call, while execute sets call before reading the flag, means
     * one of them always sees the other: either the call is canceled, so its execute or body read
     * fails with an IOException, or execute throws before sending.
     */
    public void cancel() {
        canceled = true;
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Runs on a worker thread; progress runs about twice a second while bytes arrive.
     */
    public DownloadResponse execute(Runnable progress) throws IOException {
        File file = new File(info.localFilePath);
        // 0 when the file does not exist yet, so a new task starts without a Range header.
        long offset = file.length();
        Request.Builder builder = new Request.Builder().url(info.url);
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        if (!TextUtils.isEmpty(userAgent)) {
            builder.header("User-Agent", userAgent);
        }
        try {
            String cookies = CookieManager.getInstance().getCookie(info.url);
            if (!TextUtils.isEmpty(cookies)) {
                builder.addHeader("cookie", cookies);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        call = HttpClientManager.getInstance().newCall(builder.build());
        if (canceled) {
            throw new NetworkIOException("Canceled", -5);
        }
        Response response = call.execute();
        ResponseBody body = response.body();
        RandomAccessFile out = null;
        try {
            int status = response.code();
            Logger.debug(LOGTAG, "%s from offset %d: %d", info.key, offset, status);
            // The file already holds every byte: a range past the end is refused with 416.
            if (status == 416 && offset > 0 && offset == info.totalSize) {
                // Example: a 2048-byte file with a stored total of 2048 asks for bytes=2048- and
                // finishes without reading a body.
                info.downloadedSize = offset;
                return new DownloadResponse(0, status);
            }
            int code = HttpErrorMapper.toErrorCode(status);
            if (code != 0) {
                throw new NetworkIOException("download failed: " + status, code);
            }
            if (status != 206) {
                // The server ignored the range, so the file starts again.
                offset = 0;
            }
            long length = body.contentLength();
            // The content length counts only the bytes sent, so a 206 from offset 1000 with length
            // 3000 gives a total of 4000; an unknown length stays -1 until the end.
            info.totalSize = length < 0 ? -1 : offset + length;
            info.downloadedSize = offset;
            out = new RandomAccessFile(file, "rw");
            // For a 206 the file already has offset bytes, so nothing changes; after a reset to 0
            // this truncates the old content.
            out.setLength(offset);
            out.seek(offset);
            InputStream in = body.byteStream();
            byte[] buffer = new byte[8192];
            long lastTime = System.currentTimeMillis();
            long lastSize = offset;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                info.downloadedSize += read;
                long now = System.currentTimeMillis();
                if (now - lastTime >= 500) {
                    // Average over the last window: 300000 bytes in 600 ms gives 500000 bytes per
                    // second.
                    info.tracer.speed = (info.downloadedSize - lastSize) * 1000 / (now - lastTime);
                    info.tracer.timestamp = lastTime = now;
                    lastSize = info.downloadedSize;
                    // Runs on this worker thread, not the main thread.
                    progress.run();
                }
            }
            if (info.totalSize < 0) {
                // With no content length, the total becomes whatever was read.
                info.totalSize = info.downloadedSize;
            }
            return new DownloadResponse(0, status);
        } finally {
            // Closes the file and the response body on every path, including thrown errors.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(body);
        }
    }
}
