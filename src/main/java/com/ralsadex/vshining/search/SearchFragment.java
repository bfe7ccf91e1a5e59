/*
 * Search screen base fragment that keeps the attaching Context and drives its own stop and resume
 * hooks from show and hide.
 */
package com.ralsadex.vshining.search;

import android.content.Context;
import android.support.v4.app.Fragment;

public class SearchFragment extends Fragment {
  /**
   * Null until onAttach runs.
   */
  protected Context context;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Forwards visibility: onStop() when hidden, onResume() when shown again.
    if (hidden) {
      onStop();
    } else {
      onResume();
    }
  }
}
