/*
 * Base for search event receivers; every hook is an empty default, so subclasses override only
 * those they need.
 */
package com.ralsadex.vshining.search;

import android.view.View;

public abstract class SearchCallback {
  public void onPositionSelected(int position) {
  }

  public void onTextSelected(String text) {
  }

  public void onViewClicked(View view) {
  }

  public void onSearchSubmitted(String text, String pageUrl) {
  }

  public void onCancel() {
  }
}
