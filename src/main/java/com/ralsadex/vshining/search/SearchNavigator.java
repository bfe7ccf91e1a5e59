package com.ralsadex.vshining.search;

import android.content.Context;
import android.content.Intent;

import com.ralsadex.vshining.search.gp.SearchActivity;

/**
 * Builds intents for the search screen, each distinguished only by its extras: "keyword", "url",
 * "intent_search_word_only" and "intent_auto_search". Every method targets the same activity class
 * held in searchActivityClass.
 */
public class SearchNavigator {
  private static final Class<?> searchActivityClass = SearchActivity.class;

  public static void startSearch(Context context) {
    Intent intent = new Intent(context, searchActivityClass);
    context.startActivity(intent);
  }

  /**
   * Used from the browser's share action with wordOnly set to true.
   */
  public static void startSearchWithUrl(Context context, String keyword, String url, boolean wordOnly) {
    Intent intent = new Intent(context, searchActivityClass);
    intent.putExtra("keyword", keyword);
    intent.putExtra("url", url);
    intent.putExtra("intent_search_word_only", wordOnly);
    context.startActivity(intent);
  }

  public static void startAutoSearch(Context context, String keyword, boolean isAuto) {
    Intent intent = new Intent(context, searchActivityClass);
    intent.putExtra("keyword", keyword);
    intent.putExtra("intent_auto_search", isAuto);
    context.startActivity(intent);
  }

  /**
   * Same extras as startAutoSearch, but the intent is returned for the caller to start or wrap.
   */
  public static Intent createAutoSearchIntent(Context context, String keyword, boolean isAuto) {
    Intent intent = new Intent(context, searchActivityClass);
    intent.putExtra("keyword", keyword);
    intent.putExtra("intent_auto_search", isAuto);
    return intent;
  }
}
