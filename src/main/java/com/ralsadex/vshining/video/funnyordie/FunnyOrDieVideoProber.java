package com.ralsadex.vshining.video.funnyordie;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunnyOrDieVideoProber extends BaseUrlProber {

  @Override
  public ProbeResult probe(final String url) {
    ProbeResult result = null;

    AppLogger.info("FunnyordieVideoProber", "probeVideo url: %s", url);
    URL pageUrl;
    try {
      pageUrl = new URL(url);
    } catch (MalformedURLException e) {
      return result;
    }

    // getAuthority includes any port or user info, so only the bare host matches.
    final String host = pageUrl.getAuthority();
    if (!"www.funnyordie.com".equals(host)) {
      return result;
    }

    final String path = pageUrl.getPath();
    // \w+ stops at a hyphen and a slash must follow it, so /videos/abc123/cat gives the vid abc123
    // while /videos/abc123 matches nothing.
    Matcher m = Pattern.compile("^/videos/(\\w+)/.*").matcher(path);
    if (m.matches()) {
      VideoMeta meta = new VideoMeta(VideoSource.funnyordie);
      meta.vid = m.group(1);
      meta.resInfoUrl = url;
      result = ProbeResult.of(meta, 0);
    } else if (Pattern.compile("^/thefeed.*").matcher(path).find()) {
      VideoMeta meta = new VideoMeta(VideoSource.funnyordie);
      meta.resInfoUrl = url;
      result = ProbeResult.of(meta, 1);
    } else {
      result = ProbeResult.EMPTY;
    }

    return result;
  }
}
