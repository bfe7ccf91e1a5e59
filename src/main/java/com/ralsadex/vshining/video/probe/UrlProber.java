/*
 * Turns a page URL into a ProbeResult describing what was found there.
 */
package com.ralsadex.vshining.video.probe;

public interface UrlProber {
    ProbeResult probe(String webUrl);
}
