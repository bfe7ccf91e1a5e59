/*
 * Base row holder for download lists, and home of the shared selection state. Subclasses implement
 * bindData and may override bindListeners and setEditMode, which do nothing here. Each helper
 * looks a child up by id in itemView and acts only when it exists, so a layout without that view
 * is skipped. The static selectedKeys map records selected download keys for every adapter at
 * once, and setCheckedForKey reads it whenever a row is drawn.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.vshining.image.ImageLoader;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.util.CollectionUtils;

import gotube.video.downloader.lite.R;

import java.util.HashMap;
import java.util.Map;

public abstract class DownloadViewHolder extends RecyclerView.ViewHolder {
    private final Context context;


    public DownloadViewHolder(Context context, View view) {
        super(view);
        this.context = context;
    }

    /**
     * Empty by default, so rows of a subclass that does not override it get no listeners.
     */
    protected void bindListeners(ClickableAdapter adt, int position) {
    }

    public abstract void bindData(DownloadInfo itemData);

    /**
     * Binds a download whose resource is missing: only its title and size, with the other texts
     * and the click tags cleared, so nothing of a reused row's previous download stays.
     */
    protected void bindWithoutResource(DownloadInfo info) {
        setText(R.id.item_duration, null);
        setText(R.id.item_source, null);
        setText(R.id.item_title, info.getTitle());
        setText(R.id.item_size, CollectionUtils.formatSize(info.getTotalSizeInBytes()));
        setTag(R.id.item_delete_check, null);
        setTag(R.id.item_downloaded_container, null);
        setTag(R.id.item_right_container, null);
    }

    /**
     * Maps each selected key to true; presence is what counts. Being static and mutable, it
     * outlives any adapter and is shared by every list.
     */
    public static Map<String, Boolean> selectedKeys = new HashMap<>();

    public static void setChecked(String key, boolean checked) {
        if (checked) {
            DownloadViewHolder.selectedKeys.put(key, true);
        } else {
            DownloadViewHolder.selectedKeys.remove(key);
        }
    }

    /**
     * Flips membership: a missing key is added and a present key is removed.
     */
    public static void toggleSelected(String key) {
        if (DownloadViewHolder.selectedKeys.containsKey(key)) {
            selectedKeys.remove(key);
        } else {
            DownloadViewHolder.selectedKeys.put(key, true);
        }
    }

    public static void clearSelected() {
        DownloadViewHolder.selectedKeys.clear();
    }

    /**
     * Does nothing by default; only subclasses that store the flag react to edit mode.
     */
    protected void setEditMode(boolean editMode) {

    }

    /**
     * Only item_duration is hidden when the text is empty, and shown again when a later text is
     * not, so a reused view follows the row it is bound to.
     */
    public void setText(int id, CharSequence text) {
        TextView textView = (TextView) this.itemView.findViewById(id);
        if (textView != null) {
            textView.setText(text);
            if (id == R.id.item_duration) {
                if (TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setViewSelected(int id, boolean selected) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public void setImageResource(int id, int resId) {
        ImageView image = (ImageView) this.itemView.findViewById(id);
        if (image != null) {
            image.setImageResource(resId);
        }
    }

    /**
     * Inverted flag: disable true calls setEnabled(false).
     */
    public void setViewDisabled(int id, boolean disable) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setEnabled(!disable);
        }
    }

    public void setTag(int id, Object tag) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setTag(tag);
        }
    }

    public void bindLongClickListener(int id, View.OnLongClickListener listener) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setOnLongClickListener(listener);
        }
    }

    public void bindClickListener(int id, View.OnClickListener listener) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * The box is checked exactly when the key is in selectedKeys. A null key is accepted, since
     * HashMap allows one.
     */
    public void setCheckedForKey(int id, String key) {
        CheckBox checkBox = (CheckBox) this.itemView.findViewById(id);
        if (checkBox != null) {
            checkBox.setChecked(selectedKeys.containsKey(key));
        }
    }

    public void setVisibility(int id, int visibility) {
        View view = this.itemView.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Passes the url and ic_video_thumb to ImageLoader. Does nothing when the layout has no
     * item_icon.
     */
    public void loadThumbnail(String url) {
        ImageView image = (ImageView) this.itemView.findViewById(R.id.item_icon);
        if (image != null) {
            ImageLoader.getInstance().displayThumbnail(getContext(), url, R.drawable.ic_video_thumb, image);
        }
    }

    /**
     * The value is read against the bar's own max.
     */
    public void setProgress(int progress) {
        ProgressBar progressBar = (ProgressBar) this.itemView.findViewById(R.id.item_progress);
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public Context getContext() {
        return context;
    }
}
