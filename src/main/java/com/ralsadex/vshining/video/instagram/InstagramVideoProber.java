package com.ralsadex.vshining.video.instagram;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.net.QueryStringUtils;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstagramVideoProber extends BaseUrlProber {

  /**
   * Query names that must all be present on the /tr/ request before dl is read.
   */
  private static final String[] requiredParams = {"id", "ev", "dl", "rl"};

  /**
   * Kept per instance; entries are never removed.
   */
  private Map<String, String> vidToUrl = new HashMap<>();

  /**
   * Returns the post id between "/p/" and the closing slash. For example, prefix + "/p/ABC123/" or
   * prefix + "/p/ABC123/?x=1" gives "ABC123". "/p/ABC123" with no slash gives null, and so does a
   * query that contains a slash.
   */
  private String extractVid(String url) {
    String ret = null;
    if (url.startsWith(VideoSource.instagram.getDomainAuthority() + "/p/")) {
      String path = url.replace(VideoSource.instagram.getDomainAuthority()
          + "/p/", "");
      // 找到动态video的vid
      int index = path.lastIndexOf('/');
      if (index > 0) {
        // 其他参数
        int paramStart = path.indexOf('?');
        if (paramStart < 0 && index == path.length() - 1 ||
            index == paramStart - 1) {
          ret = path.substring(0, index);
        }
      }
    }
    return ret;
  }

  @Override
  public ProbeResult probe(String url) {
    ProbeResult result = null;

    AppLogger.info("InstagramVideoProber", "probeVideo url: %s", url);
    if (TextUtils.isEmpty(url)) {
      return result;
    }

    if (url.equals(VideoSource.instagram.getDomainAuthority() + "/")) {
      VideoMeta meta = new VideoMeta(VideoSource.instagram);
      // Each home-page load gets a fresh vid from the current time.
      meta.vid = String.valueOf(System.currentTimeMillis());
      meta.resInfoUrl = url;
      result = ProbeResult.of(meta, 1);
    } else {
      String vid = extractVid(url);
      if (!TextUtils.isEmpty(vid)) {
        AppLogger.info("InstagramVideoProber", "find vid: %s,  url: %s", vid, url);
        vidToUrl.put(vid, url);
      } else {

        // URLs with a file extension are ignored here.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(ext)) {
          return result;
        }

        URL pageUrl;
        try {
          pageUrl = new URL(url);
        } catch (MalformedURLException e) {
          return result;
        }

        final String host = pageUrl.getAuthority();
        if (!host.equals("www.facebook.com")) {
          return result;
        }

        final String path = pageUrl.getPath();
        if (!path.equals("/tr/")) {
          return result;
        }

        // the tracking request carries the post link in its "dl" parameter
        List params = QueryStringUtils.parseUrlQuery(pageUrl, "utf-8");
        if (QueryStringUtils.getNames(params).containsAll(Arrays.asList(requiredParams))) {
          Map queries = QueryStringUtils.toMap(params);
          String dl = (String) queries.get("dl");
          String vid2 = extractVid(dl);
          if (TextUtils.isEmpty(vid2)) {
            return result;
          }
          VideoMeta meta = new VideoMeta(VideoSource.instagram);
          meta.vid = vid2;
          // A post URL seen earlier wins. Otherwise __a=1 is added to dl with & or ?, depending on
          // whether dl already has a query.
          if (vidToUrl.containsKey(vid2)) {
            meta.resInfoUrl = vidToUrl.get(vid2);
          } else {
            if (dl.contains("?")) {
              meta.resInfoUrl = dl + "&__a=1";
            } else {
              meta.resInfoUrl = dl + "?__a=1";
            }
          }
          AppLogger.info("InstagramVideoProber", "probeVideo meta.vid: %s", meta.vid);
          result = ProbeResult.of(meta, 0);
        }
      }
    }

    return result;
  }

}
