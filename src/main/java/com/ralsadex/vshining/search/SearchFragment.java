package com.ralsadex.vshining.search;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Keeps the Context from onAttach for subclasses; it is null until then.
 */
public class SearchFragment extends Fragment {
  protected Context context;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void c(boolean isVisibleToUser) {
    super.c(isVisibleToUser);
    // Forwards visibility: p() when becoming visible, o() otherwise.
    if (isVisibleToUser) {
      p();
    } else {
      o();
    }
  }
}
