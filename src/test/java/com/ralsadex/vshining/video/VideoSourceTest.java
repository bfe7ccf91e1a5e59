/*
 * Tests how URLs map to VideoSource: probers tag results with their own site, host suffixes are
 * matched, authorities must match exactly, and VideoSourceUtil's listed sources must agree with
 * their domains and icons.
 */
package com.ralsadex.vshining.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsadex.vshining.video.probe.ProbeResult;
import com.ralsadex.vshining.video.tube.TubeVideoProber;
import com.ralsadex.vshining.video.xnxx.XnxxVideoProber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;

@RunWith(RobolectricTestRunner.class)
public class VideoSourceTest {

    @Test
    public void urlProbersTagTheirOwnSite() {
        ProbeResult result = new XnxxVideoProber().probe("https://www.xnxx.com/video-abc12/funny_cat");
        assertEquals(VideoSource.xnxx, result.meta.source);
        result = new TubeVideoProber().probe("https://www.tube8.com/cat/funny/12345/");
        assertEquals(VideoSource.tube8, result.meta.source);
    }

    @Test
    public void pageUrlsMapBySuffix() {
        // Subdomains match and case is ignored. A host that only contains or trails the site name
        // without a dot boundary is unknown, and null, empty or non-URL input gives unknown
        // instead of throwing.
        String[][] cases = {
                {"https://m.youtube.com/watch?v=abc", "youtube"},
                {"https://www.youtube.com/", "youtube"},
                {"http://vimeo.com/12345", "vimeo"},
                {"https://player.vimeo.com/video/1/config", "vimeo"},
                {"https://de.xhamster.com/movies/1/a.html", "xhamster"},
                {"https://www.pornhub.com/view_video.php?viewkey=1", "pornhub"},
                {"http://www.tube8.com/x/1/", "tube8"},
                {"https://WWW.XNXX.COM/video-1/a", "xnxx"},
                {"https://notyoutube.com/watch", "unknown"},
                {"https://youtube.com.evil.net/", "unknown"},
                {"about:blank", "unknown"},
                {"not a url", "unknown"},
                {"", "unknown"},
                {null, "unknown"},
        };
        for (String[] c : cases) {
            // The input is the assertion message, so a failing case names itself.
            assertEquals(c[0], c[1], VideoSource.guessSourceFromURLBySuffix(c[0]).name());
        }
        // VideoMeta derives its source from the URL argument in the same way; null gives unknown.
        assertEquals(VideoSource.unknown, new VideoMeta(null, null).source);
        assertEquals(VideoSource.dailymotion, new VideoMeta("t", "https://www.dailymotion.com/video/x1").source);
    }

    @Test
    public void authorityMustMatchDomainExactly() throws Exception {
        assertEquals(VideoSource.youtube, VideoSource.guessSourceFromURLByAuthority("https://m.youtube.com/x"));
        assertEquals(VideoSource.unknown, VideoSource.guessSourceFromURLByAuthority("https://www.youtube.com/x"));
        assertEquals(VideoSource.unknown, VideoSource.guessSourceFromURLByAuthority("https://vimeo.com:8080/1"));
        try {
            VideoSource.guessSourceFromURLByAuthority("vimeo.com");
            throw new AssertionError();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void listedTitlesAreInTheirHosts() throws Exception {
        // the site list recognises a typed URL by the title inside it, and stores the authority
        for (VideoSource source : VideoSourceUtil.listedSources) {
            // Each title must appear in its domain, and its authority plus "/" must map back to
            // that source.
            assertTrue(source.name(), source.getDomain().toLowerCase().contains(source.getTitle().toLowerCase()));
            assertEquals(source, VideoSource.guessSourceFromURLByAuthority(source.getDomainAuthority() + "/"));
        }
        // The icon array needs exactly one entry per listed source.
        assertEquals(VideoSourceUtil.listedSources.length, VideoSourceUtil.SITE_ICONS.length);
    }
}
