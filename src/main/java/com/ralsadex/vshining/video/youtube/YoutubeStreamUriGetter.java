/*
 * Turns a YouTube video-info response into playable stream resources on a Video.
 * buildStreamRequestWith prepares a GET of video.resInfoUrl with fixed client headers, and
 * parseContent then dispatches on the response MIME type. HTML must reduce to a JSON object behind
 * a ")]}'" prefix, unwrapping a watch page's bootstrap_data first. application/json is read as an
 * array, and form-encoded bodies as query pairs. Each path fills metadata on the Video, then
 * passes url_encoded_fmt_stream_map and the optional adaptive_fmts to parseStreamMap, which adds
 * one MediaResource per comma-separated entry.
 */
package com.ralsadex.vshining.video.youtube;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.base.utils.net.QueryStringUtils;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.common.lang.EscapeUtils;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.network.http.QueryParam;
import com.briteria.framework.util.ListUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeStreamUriGetter extends AbstractStreamUriGetter {
	private static final String TAG = "YoutubeStreamUriGetter";
	
	/**
	 * Matches a WIDTHxHEIGHT pair such as 1280x720; group 1 is the width and group 2 the height.
	 */
	private static final String SIZE_PATTERN = "(\\d+)x(\\d+)";
	
	private Pattern	mSizePattern;
	
	public YoutubeStreamUriGetter(Context context) {
		super(context);
		// Compiled once per instance and reused by every parseStreamMap call.
		mSizePattern = Pattern.compile(SIZE_PATTERN);
	}
	
	@Override
	protected void buildStreamRequestWith(Request.Builder builder, Video video) {
		// clientVersion goes out as X-YouTube-Client-Version and pageChangelist as
		// X-YouTube-Page-CL. video.watchLink may still be null here when the video came from a probe
		// without a known watch page; X-SPF-Referer is then left out.
		String clientVersion = "1.20160818";
		String pageChangelist = "130636510";
		String clientLabel = "youtube_20160818_RC1";
		String checksum = "55cc68aca7664df38dafa8e11c1531ae";

		// Fixed mobile browser user agent, sent with every stream request.
		String ua = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 6P Build/MTC19T; wv)"
				+ " AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.117"
				+ " Mobile Safari/537.36";

		// url() and get() make this a plain GET of video.resInfoUrl, so resInfoUrl has to be
		// filled before the base class calls this hook.
		builder.header("X-YouTube-Page-CL", pageChangelist)
				.header("X-YouTube-Client-Version", clientVersion).header("X-YouTube-Page-Label", clientLabel)
				.header("X-YouTube-Variants-Checksum", checksum)
				.header("X-Requested-With", getContext().getPackageName())
				.header("X-TCL-TAG", "GoTube")
				.header("User-Agent", ua).url(video.resInfoUrl)
				.get();
		if (video.watchLink != null) {
			builder.header("X-SPF-Referer", video.watchLink);
		}
	}
	
	@Override
	protected void parseContent(String content, MediaType contentType, Video video) throws IOException {
		parseVideoContent(content, contentType, video);
	}
	
	private void parseVideoContent(String content, MediaType contentType, Video video) throws IOException {
		AppLogger.info(TAG, "parseVideoContent");
		// Dispatch is on the bare MIME string; any type other than the three handled below ends in
		// an IOException.
		String mediaType = mediaTypeToMime(contentType);
		if ("text/html".equals(mediaType)) {
			// Only a watch-page URL has its HTML unwrapped; other HTML must already be the
			// prefixed JSON text.
			if(YoutubeVideoProber.isYoutubeWatchUrl(video.resInfoUrl)) {
				if (AppLogger.isDebugEnabled()) {
					debugHtml(VideoSource.youtube, content);
				}
				// Cuts out the string literal assigned to bootstrap_data. For example, var
				// bootstrap_data = ")]}'{...}";</script> becomes )]}'{...} once it is trimmed, the
				// opening quote and the closing quote-semicolon are dropped, and the text is
				// unescaped. If either marker is missing, the content is left as it was.
				int pos = content.indexOf("var bootstrap_data =");
				if (pos >= 0) {
					content = content.substring(pos + "var bootstrap_data =".length());
					pos = content.indexOf("</script>");
					if (pos >= 0) {
						content = content.substring(0, pos).trim();
						if (content.startsWith("\"")) {
							content = content.substring(1);
						}
						if (content.endsWith("\";")) {
							content = content.substring(0, content.length() - 2);
						}
						content = EscapeUtils.unescape(content);
					}
				}
				AppLogger.debug(TAG, "content: %s", content);
			}
			// The )]}' prefix is required and must be removed before the text parses as JSON; HTML
			// without it is rejected.
			if (content.startsWith(")]}'")) {
				content = content.substring(")]}'".length());
				if (AppLogger.isDebugEnabled()) {
					debugJson(VideoSource.youtube, content);
				}
				parseJsonResult(content, video);
			} else {
				throw new IOException("invalid results for parseJsonResult");
			}
		} else if ("application/json".equals(mediaType)) {
			parseJsonArrayResult(content, video);
		} else if ("application/x-www-form-urlencoded".equals(mediaType)) {
			parseFormEncoded(content, video);
		} else {
			throw new IOException("unknown content type " + contentType);
		}
	}
	
	/**
	 * Reads the array form, where the player config sits under some element's data.swfcfg.args.
	 * Any element that is not an object makes getJSONObject throw, which surfaces as an
	 * IOException.
	 */
	private void parseJsonArrayResult(String content, Video video) throws IOException {
		if (TextUtils.isEmpty(content)) {
			throw new IOException("json result is empty");
		}
		if (AppLogger.isDebugEnabled()) {
			debugJson(VideoSource.youtube, content);
		}
		
		try {
			JSONArray jsonArray = new JSONArray(content);
			if (jsonArray.length() == 0) {
				throw new IOException("json result is empty");
			}
			
			JSONObject contentObj = null;
			JSONObject swfcfg = null;
			// Takes the first element, in order, whose data object has a swfcfg object; earlier
			// elements without one are skipped.
			for (int i = 0; i < jsonArray.length(); i++) {
				contentObj = jsonArray.getJSONObject(i).optJSONObject("data");
				if (contentObj != null && (swfcfg = contentObj.optJSONObject("swfcfg")) != null) {
					break;
				}
			}
			if (swfcfg == null) {
				AppLogger.error(TAG, "lost swfcfg content node");
				throw new IOException("lost swfcfg content node");
			}
			
			JSONObject args = swfcfg.optJSONObject("args");
			if (args == null) {
				AppLogger.error(TAG, "swfcfg node lost args content node");
				throw new IOException("swfcfg node lost args content node");
			}
			
			String vid = args.optString("vid");
			if (TextUtils.isEmpty(vid)) {
				vid = args.optString("video_id");
			}
			// A vid already on the Video, for example from probing, must equal the response's vid
			// or video_id. An empty response id against a known vid fails too.
			if (TextUtils.isEmpty(video.vid)) {
				video.vid = vid;
			} else if (!video.vid.equals(vid)) {
				AppLogger.error(TAG, "vid or video_id not match");
				throw new IOException("vid or video_id not match");
			}
			
			video.title = args.optString("title");
			
			if (TextUtils.isEmpty(video.watchLink)) {
				String watchLink = args.optString("watch_link");
				if (!TextUtils.isEmpty(watchLink)) {
					video.watchLink = VideoSource.youtube.getDomainAuthority() + watchLink;
				}
			}
			
			if (TextUtils.isEmpty(video.thumbnailUrl)) {
				String thumbUri = args.optString("thumbnail_for_watch");
				if (!TextUtils.isEmpty(thumbUri)) {
					video.thumbnailUrl = "https:" +thumbUri;
				}
			}
			// optInt gives 0 when length_seconds is absent. A ready-made duration string wins;
			// otherwise the seconds are formatted.
			video.durationSeconds = args.optInt("length_seconds");
			String duration = args.optString("duration");
			if (!TextUtils.isEmpty(duration)) {
				video.duration = duration;
			} else {
				video.duration = DurationUtils.formatDuration(video.durationSeconds);
			}
			// Only set when announcer is null; optString yields an empty string when author is
			// missing.
			if (video.announcer == null) {
				video.announcer = args.optString("author");
			}
			
			// The muxed stream map is required. adaptive_fmts is optional, and its entries are
			// added to the same Video after the muxed ones.
			String urlEncodedFmtStreamMap = args.optString("url_encoded_fmt_stream_map");
			if (TextUtils.isEmpty(urlEncodedFmtStreamMap)) {
				AppLogger.error(TAG, "url_encoded_fmt_stream_map is empty, no available video resources found!");
				throw new IOException("url_encoded_fmt_stream_map is empty, no available video resources found!");
			}
			
			parseStreamMap(urlEncodedFmtStreamMap, video);
			
			String adaptiveFmts = args.optString("adaptive_fmts");
			if(!TextUtils.isEmpty(adaptiveFmts)) {
				parseStreamMap(adaptiveFmts, video);
			}
			
			AppLogger.debug(TAG, "found youtube video resources");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Parses the object form: result must be "ok", metadata comes from content.video, and streams
	 * come from content.swfcfg.args.
	 */
	private void parseJsonResult(String content, Video video) throws IOException {
		try {
			JSONObject jsonObject = new JSONObject(content);
			String result = jsonObject.optString("result");
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug(TAG, "result: %s, conn: %s, timestamp: %s",
						result,
						jsonObject.opt("conn"),
						jsonObject.opt("timestamp"));
			}
			if (!"ok".equals(result)) {
				throw new IOException("result not ok");
			}
			
			JSONObject contentObj = jsonObject.optJSONObject("content");
			if (contentObj == null || contentObj.length() == 0) {
				AppLogger.error(TAG, "no content or empty content");
				throw new IOException("no content or empty content");
			}
			
			JSONObject videoObj = contentObj.optJSONObject("video");
			if (videoObj == null) {
				AppLogger.error(TAG, "lost video content node");
				throw new IOException("lost video content node");
			}
			
			// Unlike the array path, title is always overwritten, and the thumbnail is overwritten
			// whenever the response has one; the watch link is kept if already set.
			video.title = videoObj.optString("title");
			String watchLink = videoObj.optString("watch_link");
			if (!TextUtils.isEmpty(watchLink) && TextUtils.isEmpty(video.watchLink)) {
				video.watchLink = VideoSource.youtube.getDomainAuthority() + watchLink;
			}
			String thumbUri = videoObj.optString("thumbnail_for_watch");
			if (!TextUtils.isEmpty(thumbUri)) {
				video.thumbnailUrl = "https:" +thumbUri;
			}
			video.durationSeconds = videoObj.optInt("length_seconds");
			String duration = videoObj.optString("duration");
			if (!TextUtils.isEmpty(duration)) {
				video.duration = duration;
			} else {
				video.duration = DurationUtils.formatDuration(video.durationSeconds);
			}
			
			JSONObject swfcfg = contentObj.optJSONObject("swfcfg");
			if (swfcfg == null) {
				AppLogger.error(TAG, "lost swfcfg content node");
				throw new IOException("lost swfcfg content node");
			}
			
			JSONObject args = swfcfg.optJSONObject("args");
			if (args == null) {
				AppLogger.error(TAG, "swfcfg node lost args content node");
				throw new IOException("swfcfg node lost args content node");
			}
			String vid = args.optString("vid");
			if (TextUtils.isEmpty(vid)) {
				vid = args.optString("video_id");
			}
			if (TextUtils.isEmpty(video.vid)) {
				video.vid = vid;
			} else if (!video.vid.equals(vid)) {
				AppLogger.error(TAG, "vid or video_id not match");
				throw new IOException("vid or video_id not match");
			}
			
			String urlEncodedFmtStreamMap = args.optString("url_encoded_fmt_stream_map");
			if (TextUtils.isEmpty(urlEncodedFmtStreamMap)) {
				AppLogger.error(TAG, "url_encoded_fmt_stream_map is empty, no available video resources found!");
				throw new IOException("url_encoded_fmt_stream_map is empty, no available video resources found!");
			}
			
			parseStreamMap(urlEncodedFmtStreamMap, video);
			
			String adaptiveFmts = args.optString("adaptive_fmts");
			if(!TextUtils.isEmpty(adaptiveFmts)) {
				parseStreamMap(adaptiveFmts, video);
			}
			
			AppLogger.debug(TAG, "found youtube video resources");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Parses a form-encoded body. If it yields no pairs at all, the method returns without
	 * touching the Video or throwing.
	 */
	private void parseFormEncoded(String content, Video video) throws IOException {
		List<QueryParam> pairs = QueryStringUtils.parseQuery(content, "utf-8");
		if (!ListUtils.isEmpty(pairs)) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug(TAG, "=====print video info start=====");
				for (QueryParam pair : pairs) {
					AppLogger.debug(TAG, "%s: %s", pair.getName(),
							pair.getValue() != null ? pair.getValue() : "");
				}
				AppLogger.debug(TAG, "=====print video info end  =====");
			}
			
			Map<String, String> videoInfo = QueryStringUtils.toMap(pairs);
			String status = videoInfo.get("status");
			AppLogger.debug(TAG, "result: %s, timestamp: %s",
					status, videoInfo.get("timestamp"));
			if (!"ok".equals(status)) {
				throw new IOException("status not ok");
			}
			// vid, title and thumbnail are overwritten unconditionally here, with no check against
			// a vid already on the Video.
			video.vid = videoInfo.get("video_id");
			video.title = videoInfo.get("title");
			video.thumbnailUrl = videoInfo.get("thumbnail_url");
			video.durationSeconds = Integer.parseInt(videoInfo.get("length_seconds"));
			String duration = videoInfo.get("duration");
			if (!TextUtils.isEmpty(duration)) {
				video.duration = duration;
			} else {
				video.duration = DurationUtils.formatDuration(video.durationSeconds);
			}
			
			String urlEncodedFmtStreamMap = videoInfo.get("url_encoded_fmt_stream_map");
			if (TextUtils.isEmpty(urlEncodedFmtStreamMap)) {
				AppLogger.error(TAG, "url_encoded_fmt_stream_map is empty, no available video resources found!");
				throw new IOException("url_encoded_fmt_stream_map is empty, no available video resources found!");
			}
			
			parseStreamMap(urlEncodedFmtStreamMap, video);
			
			String adaptiveFmts = videoInfo.get("adaptive_fmts");
			if(!TextUtils.isEmpty(adaptiveFmts)) {
				parseStreamMap(adaptiveFmts, video);
			}
			
			AppLogger.debug(TAG, "found youtube video resources");
		}
	}
	
	/**
	 * Each comma-separated entry is itself a URL-encoded query string describing one stream; every
	 * entry becomes a MediaResource.
	 */
	private void parseStreamMap(String streamMap, Video video) throws IOException {
		// streams
		String[] streams = streamMap.split(",");
		if (streams.length == 0) {
			AppLogger.error(TAG, "fuck you, it should never happen");
			throw new IOException("fuck you, it should never happen");
		}
		
		for (int i = 0; i < streams.length; i++) {
			List<QueryParam> pairs = QueryStringUtils.parseQuery(streams[i], "utf-8");
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug(TAG, "==== steam index: %d ====", i);
				for (QueryParam pair : pairs) {
					AppLogger.debug(TAG, "====== %s: %s", pair.getName(), pair.getValue());
				}
			}
			
			Map<String, String> streamsMap = QueryStringUtils.toMap(pairs);
			
			// type may carry the codecs after "; codecs="
			String type = streamsMap.get("type");
			String codecs = null;
			int pos = type.indexOf("; codecs=");
			if (pos >= 0) {
				codecs = type.substring(pos + "; codecs=".length());
				type = type.substring(0, pos);
				if (codecs.startsWith("\"") && codecs.endsWith("\"")) {
					codecs = codecs.substring(1, codecs.length() - 1);
				}
			}
			
			String url = streamsMap.get("url");
			
			String s = streamsMap.get("s");
			// A non-empty s value is appended unchanged as the signature parameter of the stream
			// URL.
			if (!TextUtils.isEmpty(s)) {
				url = url + "&signature=" + s;
			}
			
			MediaResource resource = new MediaResource(
					video, type, url);
			resource.setCodecs(codecs);
			// codecs is reused as a scratch holder for each field from here on. Any exception in
			// this block, such as a non-numeric fps or a quality name that VideoQuality.valueOf
			// rejects, skips the rest of the block, leaving quality or name unset, while the
			// fields below are still read.
			try {
				codecs = streamsMap.get("fps");
				if (!TextUtils.isEmpty(codecs)) {
					resource.fps = Integer.parseInt(codecs);
				}
				codecs = streamsMap.get("quality");
				if (!TextUtils.isEmpty(codecs)) {
					resource.setQuality(VideoQuality.valueOf(codecs));
					resource.name = codecs;
				} else {
					// With no quality, the name comes from quality_label even when that is null. A
					// label such as 720p yields height 720, which is passed to
					// preferQualityForScreen(720, 0).
					codecs = streamsMap.get("quality_label");
					resource.name = codecs;
					if (!TextUtils.isEmpty(codecs) && codecs.endsWith("p")) {
						int videoHeight = Integer.parseInt(codecs.substring(0, codecs.length() - 1));
						resource.setQuality(VideoQuality.preferQualityForScreen(videoHeight, 0));
					}
				}
			} catch (Exception e) {}
			
			// clen is the byte length; a non-numeric value leaves sizeInBytes untouched.
			codecs = streamsMap.get("clen");
			if (!TextUtils.isEmpty(codecs)) {
				try {
					resource.sizeInBytes = Long.parseLong(codecs);
				} catch (NumberFormatException e) {
				}
			}
			
			codecs = streamsMap.get("size");
			if (!TextUtils.isEmpty(codecs)) {
				// find() allows text around the pair, so size=1280x720 sets width 1280 and height
				// 720.
				Matcher matcher = mSizePattern.matcher(codecs);
				if (matcher.find()) {
					try {
						resource.width = Integer.parseInt(matcher.group(1));
						resource.height = Integer.parseInt(matcher.group(2));
					} catch (NumberFormatException e) {}
				}
			}
			
			codecs = streamsMap.get("bitrate");
			if (!TextUtils.isEmpty(codecs)) {
				try {
					// Divides by 1000 rounding half up: 128499 gives 128 and 128500 gives 129.
					resource.bitrate = (Integer.parseInt(codecs) + 500) / 1000;
				} catch (NumberFormatException e) {}
			}
			
			// The resource is added even when optional fields could not be parsed.
			video.addResource(resource);
		}
	}
	
}
