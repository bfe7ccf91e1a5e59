/*
 * Recognises watch-page URLs on one exact host authority and extracts the numeric video id from
 * the path.
 */
package com.ralsadex.vshining.video.youporn;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoupornVideoProber extends BaseUrlProber {

	public YoupornVideoProber() {
	}
	
	@Override
	public ProbeResult probe(String url) {
		AppLogger.debug("YoupornVideoProber", "probeVideo url: %s", url);
		try {
			URL u = new URL(url);
			if ("www.youporn.com".equals(u.getAuthority())) {
				String path = u.getPath();
				Pattern p = Pattern.compile("^/watch/(\\d+)/");
				Matcher m = p.matcher(path);
				if (m.find()) {
					String vid = m.group(1);
					VideoMeta meta = new VideoMeta(VideoSource.youporn);
					meta.vid = vid;
					meta.resInfoUrl = url;
					return ProbeResult.of(meta, 0);
				}
				return ProbeResult.EMPTY;
			}
		} catch (MalformedURLException e) {
			// do nothing
		}
		return null;
	}
	
}
