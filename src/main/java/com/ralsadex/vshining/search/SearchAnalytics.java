/*
 * Sends search-related analytics events, each built as a Bundle of string parameters and logged
 * through Analytics under a fixed event name. Positions are logged as strings, and every keyword
 * or text value passes through truncateKeyword first.
 */
package com.ralsadex.vshining.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralsadex.analytics.Analytics;

public class SearchAnalytics {
  public static void trackHistoryItem(int position, String keyword) {
    keyword = truncateKeyword(keyword);
    Bundle bundle = new Bundle();
    bundle.putString("position", String.valueOf(position));
    bundle.putString("keyword", keyword);
    Analytics.logEvent("search_history_item", bundle);
  }

  /**
   * Logs the given event name with an empty parameter bundle.
   */
  public static void trackEvent(String event) {
    Bundle bundle = new Bundle();
    Analytics.logEvent(event, bundle);
  }

  public static void trackAutoFillItem(int position, String text) {
    text = truncateKeyword(text);
    Bundle bundle = new Bundle();
    bundle.putString("position", String.valueOf(position));
    bundle.putString("keyword", text);
    Analytics.logEvent("search_auto_fill_item", bundle);
  }

  public static void trackWordRedirect(String keyword) {
    keyword = truncateKeyword(keyword);
    Bundle bundle = new Bundle();
    bundle.putString("keyword", keyword);
    Analytics.logEvent("search_word_redirect", bundle);
  }

  public static void trackVisitWeb(String keyword) {
    keyword = truncateKeyword(keyword);
    Bundle bundle = new Bundle();
    bundle.putString("keyword", keyword);
    Analytics.logEvent("search_visit_web", bundle);
  }

  /**
   * Null or empty input becomes an empty string. A 40-character keyword is logged as its first 35
   * characters, while one of 36 characters or fewer is kept whole.
   */
  private static String truncateKeyword(String keyword) {
    if (TextUtils.isEmpty(keyword)) {
      keyword = "";
    } else if (keyword.length() > 36) {
      keyword = keyword.substring(0, 35);
    }
    return keyword;
  }
}
