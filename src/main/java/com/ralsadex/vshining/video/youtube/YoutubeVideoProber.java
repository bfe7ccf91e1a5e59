/*
 * Decides whether a URL is a YouTube page or an endpoint that can be resolved to streams, and
 * wraps it in a VideoMeta probe result. probe rejects URLs with a file extension or a different
 * authority. It takes /watch?v=ID links directly, with the id from the path. Otherwise it accepts
 * /get_video_info or /watch only when every query key required for that endpoint is present.
 * isYoutubeWatchUrl is the static check YoutubeStreamUriGetter uses before unwrapping HTML.
 */
package com.ralsadex.vshining.video.youtube;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.net.QueryStringUtils;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.network.http.QueryParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeVideoProber extends BaseUrlProber {
	
	/**
	 * Anchored at the start of path plus query, so v must be the first parameter, followed by a 5
	 * to 15 character id of letters, digits, '-' or '_'.
	 */
	public static Pattern WATCH_PATTERN = Pattern.compile("^/watch\\?v=([a-zA-Z0-9-_]{5,15})");
	
	private static final String[] videoInfoKeys = { "video_id", "html5", "cmodel", "cos", "cplatform" };
	private static final String[] playerKeys = { "layout", "ajax", "v" };
	
	/**
	 * Entry i holds the keys required for endpointPaths[i]. The binarySearch index picks the
	 * entry, so both arrays must keep the same sorted order.
	 */
	private final List[] requiredKeysPerEndpoint = new List[2];
	// sorted, searched with Arrays.binarySearch
	private final String[] endpointPaths = { "/get_video_info", "/watch" };
	
	String watchFile;
	
	public YoutubeVideoProber() {
		requiredKeysPerEndpoint[0] = Arrays.asList(videoInfoKeys);
		requiredKeysPerEndpoint[1] = Arrays.asList(playerKeys);
	}
	
	public static boolean isYoutubeWatchUrl(String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return false;
		}
		if (VideoSource.youtube.getDomain().equals(u.getAuthority())) {
			return WATCH_PATTERN.matcher(u.getFile()).find();
		}
		return false;
	}
	
	public void setWatchFile(String url) {
		// Reset first, so an empty, malformed or non-YouTube URL leaves watchFile null.
		watchFile = null;
		URL u;
		if (!TextUtils.isEmpty(url)) {
			try {
				u = new URL(url);
				if (VideoSource.youtube.getDomain().equals(u.getAuthority())) {
					watchFile = u.getFile();
				}
			} catch (MalformedURLException e) {}
		}
	}
	
	@Override
	public ProbeResult probe(String url) {
		AppLogger.info("YoutubeVideoProber", "probeVideo url: %s", url);
		if (!TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(url))) {
			return null;
		}
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		if (!VideoSource.youtube.getDomain().equals(u.getAuthority())) {
			return null;
		}
		Matcher m = WATCH_PATTERN.matcher(u.getFile());
		if (m.find()) { // /watch pattern
			VideoMeta vm = new VideoMeta(VideoSource.youtube);
			vm.vid = m.group(1);
			vm.resInfoUrl = url;
			return ProbeResult.of(vm, 0);
		}
		// getPath excludes the query, so only an exact endpoint path matches.
		int pathIndex = Arrays.binarySearch(endpointPaths, u.getPath());
		if (pathIndex < 0) {
			return null;
		}
		List<QueryParam> pairs = QueryStringUtils.parseUrlQuery(u, "utf-8");
		if (!QueryStringUtils.getNames(pairs).containsAll(requiredKeysPerEndpoint[pathIndex])) {
			return null;
		}
		Map<String, String> keyValues = QueryStringUtils.toMap(pairs);
		VideoMeta vm = new VideoMeta(VideoSource.youtube);
		
		// v takes precedence; video_id is the fallback when v is empty.
		vm.vid = keyValues.get("v");
		if (TextUtils.isEmpty(vm.vid)) {
			vm.vid = keyValues.get("video_id");
		}
		vm.resInfoUrl = url;
		return ProbeResult.of(vm);
	}
	
}
