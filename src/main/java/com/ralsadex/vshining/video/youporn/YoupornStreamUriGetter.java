/*
 * Scrapes a watch page's HTML with Jsoup to fill in a Video's missing metadata and its
 * downloadable streams. It is the HTML counterpart of the JSON parsing in the bridge class, with
 * the same quality-naming rules. Thumbnail, duration and vid are looked up only when the Video
 * lacks them. The title is always replaced by the page title. A missing required element stops
 * parsing with an IOException.
 */
package com.ralsadex.vshining.video.youporn;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.MediaType;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YoupornStreamUriGetter extends AbstractStreamUriGetter {

	public YoupornStreamUriGetter(Context context){
		super(context);
	}
	
	@Override
	protected void parseContent(String content, MediaType response, Video video) throws IOException {
		Document document = Jsoup.parse(content, VideoSource.xhamster.getDomainAuthority());
		video.title = document.title();
		
		if (TextUtils.isEmpty(video.resInfoUrl)) {
			video.resInfoUrl = video.watchLink;
		}
		
		if (TextUtils.isEmpty(video.thumbnailUrl)) {
			// The thumbnail is the src of the first direct child of #videoPlaceholder whose class
			// attribute is exactly "playVideo removeWhenPlaying". Extra or reordered class names
			// do not match, and if no child matches, thumbnailUrl stays empty without an error.
			Element videoPlaceholder = document.getElementById("videoPlaceholder");
			if (videoPlaceholder == null) {
				throw new IOException("cannot find thumbnail");
			}
			
			Elements imgs = videoPlaceholder.children();
			for (int i = 0; i < imgs.size(); ++i) {
				Element img = imgs.get(i);
				String className = img.className();
				if (!TextUtils.isEmpty(className)) {
					if ("playVideo removeWhenPlaying".equals(className)) {
						video.thumbnailUrl = img.attr("src");
						break;
					}
				}
			}
		}
		
		if (TextUtils.isEmpty(video.duration)) {
			Elements videoCtas = document.getElementsByClass("videoCta");
			if (videoCtas == null || videoCtas.isEmpty()) {
				throw new IOException("cannot find duration");
			}
			
			// The break only leaves the inner loop, so when several .videoCta blocks hold a
			// matching child, the last one's text becomes the duration.
			for (int i = 0; i < videoCtas.size(); ++i) {
				Element videoCta = videoCtas.get(i);
				Elements videodurations = videoCta.children();
				for (int k = 0; k < videodurations.size(); ++k) {
					Element videoduration = videodurations.get(k);
					String className = videoduration.className();
					if (!TextUtils.isEmpty(className)) {
						if ("videoTime actionButtons".equals(className)) {
							video.duration = videoduration.text();
							break;
						}
					}
				}
			}
		}
		
		if (TextUtils.isEmpty(video.vid)) {
			// The vid is read from the data-videoid attribute of the #saveFavorites element.
			Element body = document.getElementById("saveFavorites");
			if (body == null) {
				throw new IOException("cannot find vid");
			}
			video.vid =  body.attr("data-videoid");
		}
		
		// Stream URLs come from the value attributes of #sortDropdown's children, and each child's
		// text is used as its quality label; children with an empty value are skipped.
		Element dropdown = document.getElementById("sortDropdown");
		if (dropdown == null) {
			throw new IOException("cannot find download url");
		}
		
		// fallback names for entries whose label carries no resolution
		String[] qualities = new String[]{ "Low", "High", "Mid" };
		int qi = 0;
		Elements children = dropdown.children();
		for (int i = 0; i < children.size(); ++i) {
			Element child = children.get(i);
			String src = child.attr("value");
			if (!TextUtils.isEmpty(src)) {
				String qualityName = child.text();
				String ext = MimeTypeMap.getFileExtensionFromUrl(src);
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
				
				mediaResource.url = src;
		    	try {
					Pattern pattern = Pattern.compile("(\\d+)");
					Matcher matcher = pattern.matcher(qualityName);
					// Example: option text "480p" gives name "480p" and
					// preferQualityForScreen(480, 0). Options whose text has no digits are named
					// "Low", "High", "Mid" in turn, and any after the third are left unnamed.
					if (matcher.find()) {
						String quality = matcher.group();
						mediaResource.name = quality + "p";
						mediaResource.quality = VideoQuality.preferQualityForScreen(Integer.parseInt(quality), 0);
					} else if (qi < qualities.length) {
						mediaResource.name = qualities[qi++];
						mediaResource.quality = VideoQuality.auto;
					}
				} catch (Exception e) {
					AppLogger.logException(e);
					mediaResource.name = qualities[0];
					mediaResource.quality = VideoQuality.auto;
				}
				
				video.addResource(mediaResource);
			}
		}
	}
	
}
