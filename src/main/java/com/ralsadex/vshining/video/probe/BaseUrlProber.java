/*
 * Abstract base for URL probers; it adds nothing to UrlProber itself.
 */
package com.ralsadex.vshining.video.probe;

public abstract class BaseUrlProber implements UrlProber {
}
