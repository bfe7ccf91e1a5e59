/*
 * Injects a bundled script into a WebView as the page loads and starts the probe once.
 */
package com.ralsadex.vshining.video.youporn;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class YoupornWebClient extends JsInjector {

	@Override
	public void onPageProgress(WebView view, String url, int progress) {
		// injectJs runs on every progress callback, but probe_video() is called only when progress
		// is 0. If the script cannot be read, the failure is logged and no probe is started.
		super.onPageProgress(view, url, progress);
		Context context = StorageHelper.getInstance().getContext();
		try {
			injectJs(context, view, "youporn.js");
			if (progress == 0) {
				view.loadUrl("javascript: probe_video();");
			}
		} catch (IOException e) {
			AppLogger.warn("JsProber", "read youporn.js failed!");
			AppLogger.logException(e);
		}
	}

}
