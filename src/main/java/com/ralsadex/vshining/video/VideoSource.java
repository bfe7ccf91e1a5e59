/*
 * Lists each site with its title, scheme, domain and a per-site int returned by
 * minimumProgressForShow. Two lookups map a URL to a source: one by host suffix, which accepts any
 * subdomain, and one by exact authority. Both scan in declaration order, skip unknown and fall
 * back to it.
 */
package com.ralsadex.vshining.video;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The video sites. Domain is the host the probers compare with a page URL's authority; the host
 * suffix (the domain without its first label when it has one to spare) matches every subdomain.
 */
public enum VideoSource {
    youtube("YouTube", "https", "m.youtube.com", 30),
    dailymotion("Dailymotion", "https", "www.dailymotion.com", 60),
    instagram("Instagram", "https", "www.instagram.com", 60),
    facebook("Facebook", "https", "m.facebook.com", 60),
    vimeo("Vimeo", "https", "vimeo.com", 60),
    liveleak("LiveLeak", "http", "www.liveleak.com", 60),
    funnyordie("FunnyOrDie", "http", "www.funnyordie.com", 60),
    vine("Vine", "https", "vine.co", 60),
    xhamster("xHamster", "https", "m.xhamster.com", 60),
    pornhub("Pornhub", "https", "m.pornhub.com", 60),
    youporn("YouPorn", "https", "www.youporn.com", 60),
    xnxx("XNXX", "http", "www.xnxx.com", 60),
    mofosex("Mofosex", "http", "www.mofosex.com", 60),
    xvideos("XVideos", "https", "www.xvideos.com", 60),
    tube8("Tube8", "https", "www.tube8.com", 60),
    pornicom("Pornicom", "http", "www.pornicom.com", 60),
    pornhost("PornHost", "http", "m.pornhost.com", 60),
    /**
     * unknown has empty fields and an empty suffix, so both lookups leave it out of the scan and
     * return it only as the fallback.
     */
    unknown("", "", "", 100);

    private final String title;
    private final String domain;
    private final String domainAuthority;
    private final String suffix;
    private final int minimumProgress;

    VideoSource(String title, String scheme, String domain, int minimumProgress) {
        this.title = title;
        this.domain = domain;
        this.domainAuthority = domain.isEmpty() ? "" : scheme + "://" + domain;
        int dot = domain.indexOf('.');
        // Drops the first label only when a second dot follows it: "m.youtube.com" gives
        // "youtube.com", while "vimeo.com" and "vine.co" stay whole.
        this.suffix = dot >= 0 && domain.indexOf('.', dot + 1) > 0 ? domain.substring(dot + 1) : domain;
        this.minimumProgress = minimumProgress;
    }

    public String getTitle() {
        return title;
    }

    public String getDomain() {
        return domain;
    }

    public String getDomainAuthority() {
        return domainAuthority;
    }

    public int minimumProgressForShow() {
        return minimumProgress;
    }

    /**
     * Never null and never throws: null, blank pages and unlisted hosts give unknown.
     */
    public static VideoSource guessSourceFromURLBySuffix(String url) {
        // Uri.parse does not throw; a URL with no host, like "about:blank", has a null host.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host != null) {
            host = host.toLowerCase();
            for (VideoSource source : values()) {
                if (source != unknown && (host.equals(source.suffix) || host.endsWith("." + source.suffix))) {
                    return source;
                }
            }
        }
        return unknown;
    }

    /**
     * Exact match of the URL's authority with a domain; a malformed URL throws.
     */
    public static VideoSource guessSourceFromURLByAuthority(String url) throws MalformedURLException {
        String authority = new URL(url).getAuthority();
        for (VideoSource source : values()) {
            if (source != unknown && source.domain.equals(authority)) {
                return source;
            }
        }
        return unknown;
    }

    public static VideoSource guessSourceFromURL(String url) {
        // Uses the suffix match, so it never throws.
        return guessSourceFromURLBySuffix(url);
    }
}
