/*
 * Base type for adapters that bind DownloadViewHolder rows and handle the rows' clicks and long
 * clicks themselves.
 */
package com.ralsadex.vshining.manager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ClickableAdapter extends RecyclerView.Adapter<DownloadViewHolder> implements View.OnClickListener, View.OnLongClickListener {
}
