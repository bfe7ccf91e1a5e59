/*
 * Turns a JSON description of a watch page, pushed in from page JavaScript, into a Video with one
 * MediaResource per playable stream. probeVideo is the entry point that script calls. It hands the
 * parsed result, or null on any failure, to onVideoProbed from JsBridge. parseVideo does the
 * parsing and takes each stream's quality from the digits in its label.
 */
package com.ralsadex.vshining.video.youporn;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.framework.log.AppLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoupornJsBridge extends JsBridge {

	public YoupornJsBridge() {
		super("youporn_handler");
	}

	/**
	 * Called from page script with the watch link and a JSON string. Any exception while parsing,
	 * including a missing "video_json_url" array (which makes resources null in parseVideo), is
	 * logged and reported as a null video, so the caller always gets exactly one onVideoProbed
	 * call.
	 */
	@JavascriptInterface
	public void probeVideo(String watchLink, String json) {
		AppLogger.verbose("YoupornJSBridger", "probeVideo data: %s", json);
		if (AppLogger.isDebugEnabled()) {
			debugProbeData(VideoSource.youporn, json);
		}
		
		try {
			Video video = parseVideo(watchLink, json);
			onVideoProbed(watchLink, video);
		} catch (Exception e) {
			AppLogger.logException(e);
			onVideoProbed(watchLink, null);
		}
	}
	
	/**
	 * Returns null for null or empty JSON. Otherwise watchLink also serves as resInfoUrl, and
	 * "title", "thumbnail", "vid" and "duration" fall back to empty strings through optString.
	 */
	private Video parseVideo(String watchLink, String json) throws JSONException  {
		
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		
		JSONObject jsonRes = new JSONObject(json);
		
		String title = jsonRes.optString("title");
		if (!TextUtils.isEmpty(title)) {
			title = title.trim();
		}
		String thumbnailUrl = jsonRes.optString("thumbnail");
		
		JSONArray resources = jsonRes.optJSONArray("video_json_url");
		
		Video video = new Video(VideoSource.youporn);
		video.vid = jsonRes.optString("vid");
		video.title = title;
		video.watchLink = watchLink;
    	video.resInfoUrl = watchLink;
		video.thumbnailUrl = thumbnailUrl;
		video.duration = jsonRes.optString("duration");
		
		// fallback names for entries whose label carries no resolution
		String[] qualityNames = new String[]{ "Low", "High", "Mid" };
		int qi = 0;
		// Each entry is expected to be a two-element array [label, url]; entries of any other
		// length, or with an empty url, are skipped.
		for (int i = 0; i < resources.length(); ++i) {
			JSONArray resource = resources.getJSONArray(i);
			
			String qualityName = "";
			String url = "";
			if (resource.length() == 2) {
				qualityName = resource.getString(0);
				url = resource.getString(1);
			}
			
			if (!TextUtils.isEmpty(url)) {
				// The extension comes from the URL (e.g. ".../v.mp4?x=1" gives "mp4"). Where none
				// can be found, "mp4" is assumed, and the MIME type is looked up first in
				// MimeTypes, then in the platform map.
				String ext = MimeTypeMap.getFileExtensionFromUrl(url);
				if (TextUtils.isEmpty(ext)) {
					ext = "mp4";
				}
		    	
				MediaResource mediaResource = new MediaResource(video);
				mediaResource.ext = ext;
		    	
				String mimeType = MimeTypes.getMimeType(mediaResource.ext);
				if (TextUtils.isEmpty(mimeType)) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mediaResource.ext);
				}
				mediaResource.setMimeType(mimeType);
				
				mediaResource.url = url;
		    	try {
					Pattern pattern = Pattern.compile("(\\d+)");
					Matcher matcher = pattern.matcher(qualityName);
					// The first digit run in the label sets the resolution, so "720p HD" gives
					// name "720p" and quality from preferQualityForScreen(720, 0).
					if (matcher.find()) {
						String quality = matcher.group();
						mediaResource.name = quality + "p";
						mediaResource.quality = VideoQuality.preferQualityForScreen(Integer.parseInt(quality), 0);
					} else if (qi < qualityNames.length) {
						mediaResource.name = qualityNames[qi++];
						mediaResource.quality = VideoQuality.auto;
					}
				} catch (Exception e) {
					AppLogger.logException(e);
					mediaResource.name = qualityNames[0];
					mediaResource.quality = VideoQuality.auto;
				}
				
				video.addResource(mediaResource);
			}
		}
		
		return video;
	}
}
