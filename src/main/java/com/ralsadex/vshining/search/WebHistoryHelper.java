package com.ralsadex.vshining.search;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

/**
 * Inspects a WebView's back-forward list to find the previous entry's URL and to decide whether a
 * given URL is the page now shown.
 */
public class WebHistoryHelper {
  public WebHistoryHelper() {
  }

  /**
   * Returns null when the list is empty, the current entry is the first one, or the previous item
   * is missing.
   */
  public static String getPreviousUrl(WebView webView) {
    String previous = null;
    WebBackForwardList list = webView.copyBackForwardList();
    if (list != null && list.getSize() != 0) {
      int currentIndex = list.getCurrentIndex();
      if (currentIndex >= 1) {
        WebHistoryItem item = list.getItemAtIndex(currentIndex - 1);
        if (item != null) {
          previous = item.getUrl();
        }
      }
    }
    return previous;
  }

  public static boolean isCurrentPage(String url, WebView webView) {
    String urlNoSchema;
    if (url.contains("http://") || url.contains("https://")) {
      urlNoSchema = url.substring(url.indexOf("://") + 3);
    } else {
      urlNoSchema = url;
    }
    String urlNoSchemaSlash = urlNoSchema + "/";
    WebBackForwardList list = webView.copyBackForwardList();
    if (list != null && list.getSize() != 0) {
      WebHistoryItem item = list.getCurrentItem();
      if (item == null) {
        return false;
      }
      String currentUrl = item.getUrl();
      if ("about:blank".equals(getPreviousUrl(webView))) {
        return true;
      }
      // The current URL loses its scheme only when the input had one, so both sides are compared
      // in the same form.
      if (url.contains("http://") || url.contains("https://")) {
        currentUrl = currentUrl.substring(currentUrl.indexOf("://") + 3);
      }
      return currentUrl.equals(urlNoSchema) || currentUrl.equals(urlNoSchemaSlash);
    } else {
      return false;
    }
  }

}
