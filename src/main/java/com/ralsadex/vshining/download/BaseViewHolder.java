/*
 * Base row holder that keeps a context and offers helpers to set text or an image resource on a
 * child view of the row, found by id.
 */
package com.ralsadex.vshining.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    private final Context context;

    public BaseViewHolder(Context context, View view) {
        super(view);
        this.context = context;
    }

    public void setText(int id, CharSequence text) {
        // The view is looked up on every call and not cached; an id missing from this row is
        // skipped without error.
        TextView textView = (TextView) itemView.findViewById(id);
        if (null != textView) {
            textView.setText(text);
        }
    }

    public void setImageRes(int id, int res) {
        ImageView imageView = (ImageView) itemView.findViewById(id);
        if (null != imageView) {
            imageView.setImageResource(res);
        }
    }

    public Context getContext() {
        return context;
    }
}
