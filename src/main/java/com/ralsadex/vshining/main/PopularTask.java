/*
 * Loads a list of video items from a JSON feed on a background thread and hands it to a listener.
 * In refresh mode (mode 1), doInBackground first parses the private cache file and passes it
 * straight to the listener from the worker thread. It then fetches over HTTP unless the cache
 * succeeded and fetchAfterCache is false. fetchFeed runs the request synchronously, caches the raw
 * body in refresh mode, and passes it to parseJsonResult. That walks either the selected tab or
 * continuation_contents down to parseItem, which dispatches each entry by item type. The in-flight
 * Call sits in a field so cancelRequest can abort it, and onPostExecute delivers the final result
 * with loadmore true for any mode other than 1.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.wink.util.HttpClientManager;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.common.util.NumberUtils;
import com.briteria.framework.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PopularTask extends AsyncTask<String, Object, FeedResult> {
    private static final String TAG = "PopularTask";
    /**
     * Mode value that turns on cache reading, cache saving and single-column parsing; every other
     * mode value is parsed as a continuation page and reported with loadmore true.
     */
    private static final int LOAD_MODE_REFRESH = 1;
    /**
     * App-private file holding the last raw refresh response body, including its leading prefix,
     * which loadCache parses again the same way as a network body.
     */
    private static final String FILE_POPULAR_CACHE = "popular_cache";

    /**
     * Attached as the OkHttp tag of every request this task builds.
     */
    private final Object requestTag = new Object();
    /**
     * Held weakly so the task does not keep the listener alive; a cleared reference skips both
     * deliveries and also stops saveCache from writing.
     */
    private final WeakReference<ResultListener> listenerRef;
    private int mode = 1;
    private boolean fetchAfterCache = false;
    /**
     * Set just before execute() blocks and cleared when it returns normally, so cancelRequest on
     * another thread can reach the running request.
     */
    private Call call;

    /**
     * The caller must keep its own strong reference to the listener, or results are silently
     * dropped.
     */
    PopularTask(int mode, ResultListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.mode = mode;
    }

    /**
     * Maps the outcome onto result codes: 0 success, -4 any other failure (non-2xx status, cache
     * write or parse error), -5 cancelled, -7 socket timeout; the returned FeedResult is never
     * null.
     */
    private FeedResult fetchFeed(String url) {
        // Starts as plain failure so any path that assigns nothing, such as a non-2xx response,
        // reports -4.
        int resultCode = -4 ;
        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6P Build/MTC19T; wv) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.117 Mobile Safari/537.36")
                .url(url)
                .tag(requestTag)
                .get();
        Request request = builder.build();
        Call call = HttpClientManager.getInstance().newCall(request);
        ResponseBody body = null;
        FeedResult feed = null;

        try {
            // Checking before execute() avoids a network round trip for a task already cancelled.
            if (isCancelled()) {
                resultCode = -5;
            } else {
                this.call = call;
                Response response = call.execute();
                this.call = null;
                body = response.body();
                AppLogger.debug(TAG, "response: %s", response);

                if (response.isSuccessful()) {
                    String content = body.string();
                    AppLogger.debug(TAG, "content: %s", content);
                    // The body is cached before it is parsed, so a body that later fails to parse
                    // is still stored; an IOException from saving skips parsing and leaves -4.
                    if (mode == LOAD_MODE_REFRESH){
                        saveCache(content);
                    }
                    feed = parseJsonResult(content);
                    resultCode = 0;
                }
            }
        } catch (SocketTimeoutException e) {
            // Caught ahead of InterruptedIOException, its superclass, so a timeout gets -7 rather
            // than -5.
            AppLogger.logException(e);
            resultCode = -7;
        } catch (InterruptedIOException e) {
            AppLogger.logException(e);
            resultCode = -5;
        } catch(IOException e) {
            AppLogger.logException(e);
            // An IOException whose message is exactly "Canceled" counts as cancellation; any other
            // message keeps -4.
            resultCode = "Canceled".equals(e.getMessage()) ? -5 : resultCode;
        }finally {
            IoUtils.closeQuietly(body);
        }

        // a cancelled task reports -5 unless the request already succeeded
        int finalCode = -5;
        // A timeout (-7) or a plain failure (-4) on a task cancelled meanwhile is
        // reported as -5. Codes 0 and -5 pass through unchanged.
        if ((resultCode == 0 || resultCode == -5) || !isCancelled()) {
            finalCode = resultCode;
        }

        // On every failure path feed is still null here, so the caller gets an empty FeedResult
        // carrying only the code.
        if (feed == null) {
            feed = new FeedResult();
        }
        feed.resultCode = finalCode;
        // The requested URL is stored for every outcome, success included.
        feed.errorMessage = url;
        return feed;
    }

    /**
     * Walks tabs in order and parses only the first whose "selected" is true. An empty tab before
     * it throws, and tabs after it are never checked. With no selected tab the method returns
     * null, which loadCache turns into a failure.
     */
    private FeedResult parseSingleColumn(JSONObject content) throws IOException, JSONException {
        FeedResult feed = null;
        JSONObject browse = content.optJSONObject("single_column_browse_results");
        if(browse == null || browse.length()==0){
            AppLogger.error(TAG,"no  or empty single column browse results");
            throw new IOException("no or empty single column browse results");
        }
        JSONArray tabs = browse.optJSONArray("tabs");
        if(tabs==null || tabs.length() == 0 ){
            AppLogger.error(TAG,"no tab or empty tab");
            throw new IOException("no or empty tab");
        }
        int count = tabs.length();
        for (int i = 0;i < count;i++){
            JSONObject tab = tabs.getJSONObject(i);
            if(tab==null || tab.length()==0){
                throw new IOException("no or empty json tab");
            }

            boolean selected = tab.optBoolean("selected");
            if(!selected){
                continue;
            }
            JSONObject tabContent = tab.optJSONObject("content");
            if(tabContent == null || tabContent.length()==0){
                throw new IOException("no tab_content or empty tab_content");
            }
            feed = parseContents(tabContent);
            break;

        }
        return feed;

    }
    /**
     * Reads the paging tokens first; if several continuations have next_continuation_data, the
     * last one wins. Entries are then parsed one by one. An entry failing with IOException,
     * JSONException or NumberFormatException is logged and skipped, and an entry of unknown type
     * is dropped. Only missing contents or an empty continuation object fail the whole page.
     */
    private FeedResult parseContents(JSONObject content) throws IOException, JSONException {
        JSONArray contents = content.optJSONArray("contents");
        if (contents == null || contents.length() == 0) {
            AppLogger.error(TAG, "no contents or empty contents");
            throw new IOException("no or empty contents");
        }

        FeedResult feed = new FeedResult();
        JSONArray continuations = content.optJSONArray("continuations");
        if (continuations != null && continuations.length() != 0) {
            int count = continuations.length();
            for (int i = 0; i < count; i++) {
                JSONObject continuation = continuations.getJSONObject(i);
                if (continuation == null || continuation.length() == 0) {
                    AppLogger.error(TAG, "no tab continuations or empty tab continuations");
                    throw new IOException("no or empty tab continuations");
                }

                String itemType = continuation.optString("item_type");
                if (TextUtils.equals("next_continuation_data", itemType)) {
                    feed.trackingToken = continuation.optString("click_tracking_params");
                    feed.continuationToken = continuation.optString("continuation");
                }
            }
        }

        int numItems = contents.length();
        for (int i = 0; i < numItems; i++) {
            try {
                JSONObject entry = contents.getJSONObject(i);
                FeedResult.VideoItem item = parseItem(entry);
                if (item != null) {
                    feed.addItem(item);
                }
            } catch (IOException | JSONException | NumberFormatException e) {
                AppLogger.logException(e);
            }
        }

        return feed;
    }
    /**
     * Reads the whole file with a buffer sized by available(). For an empty file that buffer has
     * length 0, read returns 0 and the result is an empty string, which loadCache treats as no
     * cache.
     */
    private String readFile(String fileName) throws IOException {
        FileInputStream in = null;
        try {
            in = StorageHelper.getInstance().getContext().openFileInput(fileName);
            int size = in.available();
            byte[] buf = new byte[size];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while ((read = in.read(buf)) > 0){
                out.write(buf, 0, read);
            }
            byte[] bytes = out.toByteArray();
            AppLogger.debug(TAG,"read from cache");
            // Decodes with the platform default charset, the same one saveCache uses through
            // getBytes().
            return new String(bytes);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Returns true only when the cached body parses to a non-null feed and the listener call (if
     * any) completes. Any exception, including a missing file, a parse error or one thrown by the
     * listener, returns false, so doInBackground falls back to the network. Only called in refresh
     * mode, so loadmore is always false here.
     */
    private boolean loadCache() {
        boolean result = false;
        try {
            String cacheContent = readFile(FILE_POPULAR_CACHE);
            if (TextUtils.isEmpty(cacheContent)) {
                return false;
            }
            AppLogger.debug(TAG, "read cache success %s", cacheContent);

            FeedResult feed = parseJsonResult(cacheContent);
            if (feed != null) {
                feed.isCached = true;
                feed.resultCode = 0;
                ResultListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onResult(feed, mode != LOAD_MODE_REFRESH);
                }
                result = true;
            }else
                throw new IOException("cache file is no exit");
        } catch (Exception e) {
            AppLogger.logException(e);
            result = false;
        }
        return result;
    }

    /**
     * Each contents entry wraps its real item as the first element of its own contents array;
     * later elements are ignored, and types other than the two matched return null.
     */
    private FeedResult.VideoItem parseItem(JSONObject item) throws IOException, JSONException {
        //1.video_with_context
        //2.feed_entry
        if(item == null || item.length() == 0){
            AppLogger.error(TAG,"no tab detail or empty tab detail");
            throw new IOException("no or empty tab detail");
        }

        JSONArray contentArray = item.optJSONArray("contents");
        if(contentArray == null || contentArray.length() == 0){
            AppLogger.error(TAG,"no tab detail or empty tab detail");
            throw new IOException("no or empty tab detail");
        }

        JSONObject itemDetail = contentArray.getJSONObject(0);
        if(itemDetail == null || itemDetail.length()==0){
            AppLogger.error(TAG,"no tab detail or empty tab detail");
            throw new IOException("no or empty tab detail");
        }

        String itemType = itemDetail.optString("item_type");
        FeedResult.VideoItem videoItem = null;
        AppLogger.debug(TAG,"switch parse %s",itemType);

        if ("feed_entry".equalsIgnoreCase(itemType)){
            videoItem = parseFeedEntry(itemDetail);
        }else if("video_with_context".equalsIgnoreCase(itemType)){
            videoItem = parseVideoWithContext(itemDetail);
        }

        return videoItem;
    }

    /**
     * Overwrites a fixed JSON file in a folder at the external storage root with the stripped
     * response. It skips silently when the body is empty, the write permission is missing or the
     * folder cannot be made.
     */
    private void writeDebugJson(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Context context = StorageHelper.getInstance().getContext();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        File baseDir = Environment.getExternalStorageDirectory();
        File gotubeDir = new File(baseDir, "GoTube");
        if (!gotubeDir.exists() && !gotubeDir.mkdir()) {
            AppLogger.error(TAG, "DEBUGGER > failed to mkdir");
            return;
        }

        File destFile = new File(gotubeDir, "youtube_popular_result.json");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFile, false);
            out.write(content.getBytes("utf-8"));
            AppLogger.info(TAG, "DEBUGGER > write json result to %s", destFile);
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Rejects the item with an IOException when thumbnail_info, short_view_count_text,
     * short_byline_text, navigation_endpoint, length_text or the headline runs are missing. A
     * missing runs array under view count, byline or length only logs and leaves that field unset.
     * View count text is kept raw, unlike parseFeedEntry.
     */
    private FeedResult.VideoItem parseVideoWithContext(JSONObject entryItem) throws IOException, JSONException {
        JSONObject thumbnailInfo = entryItem.optJSONObject("thumbnail_info");
        if(thumbnailInfo==null || thumbnailInfo.length() ==0){
            AppLogger.error(TAG,"no tab item or empty tab item");
            throw new IOException("no or empty tab item");
        }
        FeedResult.VideoItem item = new FeedResult.VideoItem();
        item.channelName = VideoSource.youtube.getTitle();
        item.thumbnailUrl = "https:" + thumbnailInfo.optString("url");

        //view count
        JSONObject viewCount = entryItem.optJSONObject("short_view_count_text");
        if( viewCount == null || viewCount.length() == 0){
            AppLogger.error(TAG,"no tab viewCount or empty tab viewCount");
            throw new IOException("no or empty tab viewCount");
        }

        JSONArray viewRuns = viewCount.optJSONArray("runs");
        if (viewRuns == null || viewRuns.length() == 0){
            AppLogger.error(TAG,"no item viewRuns or empty item viewRuns");
        }else {
            JSONObject runCount = viewRuns.getJSONObject(0);
            item.viewCount = runCount.optString("text");
        }

        //byline
        JSONObject uploadObject = entryItem.optJSONObject("short_byline_text");
        if(uploadObject == null || uploadObject.length() == 0){
            AppLogger.error(TAG,"no tab uploadObject or empty tab uploadObject");
            throw new IOException("no or empty tab uploadObject");
        }

        JSONArray uploadLine = uploadObject.optJSONArray("runs");
        if(uploadLine == null || uploadLine.length() == 0){
            AppLogger.error(TAG,"no item uploadLine or empty item uploadLine");
        }else {
            JSONObject runUpload =uploadLine.getJSONObject(0);
            // The byline text is what ends up as publishDate for this item type.
            item.publishDate = runUpload.optString("text");
        }

        //video ID
        JSONObject endpoint = entryItem.optJSONObject("navigation_endpoint");
        if(endpoint == null || endpoint.length()==0){
            AppLogger.error(TAG,"no tab endpoint or empty tab endpoint");
            throw new IOException("no or empty tab endpoint");
        }

        String url = endpoint.optString("url");
        // The video id is the text after the first '=', e.g. "/watch?v=abc123" gives "abc123". A URL
        // without it rejects the item.
        String[] urlParts = url.split("=");
        if (urlParts.length < 2) {
            throw new IOException("no video id in tab endpoint url");
        }
        String videoId = urlParts[1];
        item.videoId = videoId;
        // The authority is joined to the relative endpoint url unchanged, so watchLink keeps the
        // query that held the id.
        item.watchLink = VideoSource.youtube.getDomainAuthority() + url;

        String trackingParams = endpoint.optString("click_tracking_params");
        String encodedParams = URLEncoder.encode(trackingParams,"utf-8");
        // The extra parameters are joined with '&', so they rely on watchLink already having a
        // query string; the tracking params are URL-encoded into itct.
        item.resInfoUrl = item.watchLink + String.format(Locale.US, "&ajax=1&itct=%1$s&layout=mobile&tsp=1&utcoffset=480", encodedParams);

        //duration
        JSONObject videoDetail = entryItem.optJSONObject("length_text");
        if( videoDetail==null || videoDetail.length()==0){
            AppLogger.error(TAG,"no tab lengthText or empty tab lengthText");
            throw new IOException("no or empty tab lengthText");
        }

        JSONArray videoDetailDuration = videoDetail.optJSONArray("runs");
        if(videoDetailDuration == null || videoDetailDuration.length() == 0){
            AppLogger.error(TAG,"no item length or empty item length");
        }else {
            JSONObject runDuration = videoDetailDuration.getJSONObject(0);
            String strDuration = runDuration.optString("text");
            // Non-numeric duration text makes parseDuration throw NumberFormatException, which
            // parseContents catches to drop this item.
            item.durationSeconds = parseDuration(strDuration);
            item.durationText = strDuration;
        }

        //title
        JSONObject titleObject = entryItem.optJSONObject("headline");
        if(titleObject == null || titleObject.length() == 0){
            AppLogger.error(TAG,"no tab headline or empty tab headline");
            throw new IOException("no or empty tab headline");
        }

        JSONArray titleArray = titleObject.optJSONArray("runs");
        if (titleArray == null || titleArray.length() == 0){
            AppLogger.error(TAG,"no item titleObject or empty item titleObject");
            throw new IOException("no or empty item titleObject");
        }else {
            JSONObject title = titleArray.getJSONObject(0);
            item.title = title.optString("text");
        }

        return item;

    }
    /**
     * Returns null only in refresh mode when no tab is selected; every other problem surfaces as
     * an IOException.
     */
    private FeedResult parseJsonResult(String content) throws IOException {
        // the response body starts with a )]}' prefix before the JSON
        if(!content.startsWith(")]}'")){
            throw new IOException("invalid results for parseJsonResult");
        }
        content  = content.substring(")]}'".length());
        // The dump covers cached bodies as well as network ones and happens before the JSON is
        // validated.
        if(AppLogger.isDebugEnabled()){
            writeDebugJson(content);
        }

        FeedResult feed = null;
        try{
            // A JSONException is logged and propagates as an IOException, like a bad prefix, a
            // result other than "ok" or missing content.
            JSONObject json = new JSONObject(content);
            String result = json.optString("result");
            if (!"ok".equals(result)) {
                throw new IOException("result not ok");
            }
            JSONObject tabContent = json.optJSONObject("content");
            if(tabContent == null || tabContent.length()==0){
                AppLogger.error(TAG,"no content or empty content");
                throw new IOException("no content or empty content");
            }

            // Refresh responses nest items under a selected tab, while other modes read a flat
            // continuation_contents object.
            if(mode == LOAD_MODE_REFRESH){
                feed = parseSingleColumn(tabContent);
            }else {
                JSONObject container = tabContent.optJSONObject("continuation_contents");
                if(container == null || container.length() == 0){
                    AppLogger.error(TAG,"no contents or empty contents");
                    throw new IOException("no content or empty contents");
                }
                feed = parseContents(container);
            }


        }catch (JSONException e){
            AppLogger.logException(e);
            throw new IOException(e);
        }
        return feed;
    }

    /**
     * Sums colon-separated fields from right to left, multiplying each by a growing power of 60:
     * "1:02:03" gives 3 + 2*60 + 1*3600 = 3723, and "45" gives 45. An empty string splits to [""]
     * and, like any non-numeric field, throws NumberFormatException.
     */
    private int parseDuration(String strDuration) {
        String[] subString = strDuration.split(":");
        int duration = 0;
        for (int i = subString.length - 1, multiplier = 1; i >= 0; i--, multiplier *= 60) {
            int seconds = Integer.parseInt(subString[i]);
            duration += multiplier * seconds;
        }
        return duration;
    }

    /**
     * Most fields come from the nested "item" object, but the publish time comes from the entry's
     * own time_text. endpoint, thumbnail_info and title use getJSONObject, so their absence throws
     * JSONException instead of IOException. parseContents handles both exceptions the same way.
     */
    private FeedResult.VideoItem parseFeedEntry(JSONObject entryItem) throws IOException, JSONException {
        JSONObject itemObject = entryItem.optJSONObject("item");
        if(itemObject==null || itemObject.length() ==0){
            AppLogger.error(TAG,"no tab item or empty tab item");
            throw new IOException("no or empty tab item");
        }

        FeedResult.VideoItem item = new FeedResult.VideoItem();
        item.channelName = VideoSource.youtube.getTitle();
        // The id is taken as-is; a missing key gives an empty string rather than rejecting the
        // item.
        item.videoId = itemObject.optString("encrypted_id");

        //time text
        JSONObject timeObject = entryItem.optJSONObject("time_text");
        if(timeObject == null || timeObject.length() == 0){
            AppLogger.error(TAG,"no item timeText or empty item timeText");
            throw new IOException("no or empty item timeText");
        }

        JSONArray timeArray = timeObject.optJSONArray("runs");
        if(timeArray == null || timeArray.length() == 0){
            AppLogger.error(TAG,"no item countRuns or empty item countRuns");
        }else {
            JSONObject runTime = timeArray.getJSONObject(0);
            item.publishDate = runTime.optString("text");
        }

        //Video Duration
        JSONObject durationObject = itemObject.optJSONObject("length");
        if(durationObject == null || durationObject.length() == 0){
            AppLogger.error(TAG,"no item duration or empty item duration ");
            throw new IOException("no or empty item duration");
        }

        JSONArray durationArray = durationObject.optJSONArray("runs");
        if(durationArray == null || durationArray.length() == 0){
            AppLogger.error(TAG,"no item duration durationRuns or empty item duration durationRuns");
        }else {
            JSONObject runDuration  = durationArray.getJSONObject(0);
            String strDuration = runDuration.optString("text");
            item.durationSeconds = parseDuration(strDuration);
            // durationText is rebuilt from the parsed seconds through DurationUtils, whereas
            // parseVideoWithContext keeps the raw text.
            strDuration = DurationUtils.formatDuration(item.durationSeconds);
            item.durationText = strDuration;
        }

        //endpoint
        JSONObject endpointObject = itemObject.getJSONObject("endpoint");
        if(endpointObject == null || endpointObject.length()==0){
            AppLogger.error(TAG,"no item endpoint or empty item endpoint");
            throw new IOException("no or empty item endpoint");
        }

        item.watchLink = VideoSource.youtube.getDomainAuthority() + endpointObject.optString("url");
        String trackingParams = endpointObject.optString("click_tracking_params");
        String encodedParams = URLEncoder.encode(trackingParams,"utf-8");

        item.resInfoUrl = item.watchLink +
                String.format(Locale.US, "&ajax=1&itct=%1$s&layout=mobile&tsp=1&utcoffset=480", encodedParams);

        //thumbnail_info
        JSONObject thumbnailObject = itemObject.getJSONObject("thumbnail_info");
        if(thumbnailObject == null || thumbnailObject.length() == 0){
            AppLogger.error(TAG, "no item thumbnailInfo or empty item thumbnailInfo");
            throw new IOException("no or empty item thumbnailInfo");
        }

        // Stored without the "https:" prefix that parseVideoWithContext adds.
        item.thumbnailUrl = thumbnailObject.optString("url");

        //title
        JSONObject titleObject = itemObject.getJSONObject("title");
        if (titleObject == null || titleObject.length() == 0){
            AppLogger.error(TAG, "no item title or empty item title");
            throw new IOException("no or empty item title");
        }

        JSONArray titleRuns = titleObject.optJSONArray("runs");
        if(titleRuns == null || titleRuns.length() == 0){
            AppLogger.error(TAG,"no item titleRuns or empty item titleRuns");
            throw new IOException("no or empty item titleRuns");
        }else {
            JSONObject title = titleRuns.getJSONObject(0);
            item.title = title.optString("text");
        }

        //View count Text
        JSONObject viewObject = itemObject.optJSONObject("view_count");
        if (viewObject == null || viewObject.length() == 0){
            AppLogger.error(TAG,"no item titleRuns or empty item titleRuns");
            throw new IOException("no or empty item titleRuns");
        }
        JSONArray viewCountArray = viewObject.optJSONArray("runs");
        if(viewCountArray == null || viewCountArray.length() == 0){
            AppLogger.error(TAG,"no item countRuns or empty item countRuns");
        }else {
            JSONObject runCount = viewCountArray.getJSONObject(0);
            // Unlike parseVideoWithContext, the count is shortened through parseViewCount.
            item.viewCount = parseViewCount(runCount.optString("text"));
        }
        return item;

    }

    /**
     * Shortens a view-count text to whole units with a K, M or B suffix and keeps the rest of the
     * text after it. For "12345 views", count 12345 selects divisor 1000; if NumberUtils.format
     * yields text found in the input, replaceAll removes it and the remainder becomes the suffix.
     * A digit run too large for a long makes parseLong throw NumberFormatException, which drops
     * the item in parseContents.
     */
    private String parseViewCount(String visitors) {
        char[] chars = visitors.toCharArray();
        int length = chars.length;
        StringBuilder sb = new StringBuilder(length);
        boolean hasCount = false;
        boolean abbreviated = false;
        long count = 0;
        for (char c : chars) {
            if (c >= '0' && c <= '9') {
                sb.append(c);
                hasCount = true;
            }

            // Digits are concatenated wherever they appear, skipping other characters. Scanning
            // stops at the first k, m or b letter seen after a digit, as the text is then already
            // abbreviated.
            if (sb.length() != 0 && (c == 'k' || c == 'b' || c == 'm' ||
                    c == 'K' || c == 'B' || c == 'M')) {
                abbreviated = true;
                break;
            }
        }

        // Without any digit, or already abbreviated, the text is returned unchanged.
        if (hasCount && !abbreviated) {
            count = Long.parseLong(sb.toString());
            String append = "K";
            long divisor = 1000;
            // Integer division truncates, e.g. 12345 gives "12K" and 1999999 gives "1M" before the
            // suffix; a count under 1000 is kept whole.
            if (count >= 1000000000) {
                append = "B";
                divisor = 1000000000;
            } else if (count >= 1000000) {
                append = "M";
                divisor = 1000000;
            } else if (count < 1000) {
                append = "";
                divisor = 1;
            }
            String formattedCount = NumberUtils.format(count);
            String suffix = visitors.replaceAll(formattedCount, "");
            visitors = (count / divisor) + append + suffix;
        }
        return visitors;
    }

    /**
     * Replaces the previous cache file with the raw body, prefix included. Empty content or a
     * cleared listener skips the write, and a write error propagates to fetchFeed as -4.
     */
    private void saveCache(String content) throws IOException {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (listenerRef.get() == null) {
            return;
        }

        AppLogger.debug(TAG, "content save as cache");
        FileOutputStream out = null;
        try {
            out = StorageHelper.getInstance().getContext()
                    .openFileOutput(FILE_POPULAR_CACHE, Context.MODE_PRIVATE);
            out.write(content.getBytes());
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    @Override
    protected FeedResult doInBackground(String... params) {
        boolean parsed = false;
        // Other modes skip the cache and always go to the network.
        if (mode == LOAD_MODE_REFRESH) {
            parsed = loadCache();
        }
        // With fetchAfterCache set, the fetch runs even after the cache was delivered. Otherwise a
        // delivered cache ends the task with null, which onPostExecute still passes on. params[0]
        // must be the feed URL.
        if (fetchAfterCache || !parsed) {
            return fetchFeed(params[0]);
        }else {
            return null;
        }
    }



    /**
     * Does nothing after the first cancellation. cancel(true) marks the task and interrupts the
     * worker, and cancelling the stored Call unblocks execute(), which fetchFeed reports as -5.
     * Once cancelled, AsyncTask skips onPostExecute, so the listener gets no final result.
     */
    void cancelRequest() {
        if (!isCancelled()) {
            cancel(true);
            // Copied to a local because fetchFeed may clear the field between the null check and
            // cancel().
            Call call = this.call;
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Runs on the main thread and passes the result through unchanged, including null when a
     * delivered cache ended the task.
     */
    @Override
    protected void onPostExecute(FeedResult result) {
        ResultListener listener = listenerRef.get();

        if (listener != null) {
            listener.onResult(result, mode != LOAD_MODE_REFRESH);
        }
    }

    /**
     * A refresh task may call this twice: first from the worker thread with a cached feed
     * (isCached true), then on the main thread with the fetch result or null.
     */
    interface ResultListener {
        void onResult(FeedResult result, boolean loadmore);
    }

    /**
     * Read once by doInBackground, so it only takes effect if set before the task runs.
     */
    void setFetchAfterCache(boolean fetchAfterCache) {
        this.fetchAfterCache = fetchAfterCache;
    }
}
