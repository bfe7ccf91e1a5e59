/*
 * Holder for one RecyclerView row that caches child views by id in a SparseArray, so repeated
 * lookups skip findViewById; its setters fetch a view through findView, change it, and return the
 * holder so calls can be chained.
 */
package com.ralsadex.vshining.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    public View contentView;

    private final SparseArray<View> views;

    public BaseViewHolder(Context context, View contentView) {
        super(contentView);
        this.context = context;
        this.contentView = contentView;
        views = new SparseArray(10);
    }

    public BaseViewHolder setOnClick(int viewId, View.OnClickListener onClickListener) {
        findView(viewId).setOnClickListener(onClickListener);
        return this;
    }

    public BaseViewHolder setText(int textViewId, CharSequence text) {
        ((TextView) findView(textViewId)).setText(text);
        return this;
    }

    public BaseViewHolder setImageResource(int resId, int imgResId) {
        ((ImageView) findView(resId)).setImageResource(imgResId);
        return this;
    }

    public BaseViewHolder setVisible(int resId, boolean visible) {
        findView(resId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The cast is unchecked: asking for the wrong view class fails where the caller assigns the
     * result. An id with no view stores null and is searched again next time.
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = contentView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }
}
