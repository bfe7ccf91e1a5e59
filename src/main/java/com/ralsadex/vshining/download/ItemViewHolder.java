/*
 * Shows one downloadable resource as a row with a title, a size and a radio button. A click
 * anywhere on the row checks the radio through checkFromClick. CheckChangeWrapper passes a change
 * on to the adapter's listener only for a direct press or such a row click, so checks set while
 * binding never count as a user selection.
 */
package com.ralsadex.vshining.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.util.CollectionUtils;

import gotube.video.downloader.lite.R;

import java.util.Locale;

public class ItemViewHolder extends BaseViewHolder<MediaResource> {

    MediaResource resource;
    /**
     * True only during checkFromClick, so the wrapper can tell a row click from a bind.
     */
    private boolean checkingFromClick = false;
    RadioButton radioButton;

    public ItemViewHolder(Context context, View view) {
        super(context, view);
        radioButton = (RadioButton) view.findViewById(R.id.item_option);
    }

    private void checkFromClick() {
        // setChecked calls the listener synchronously, so the flag is still set when the wrapper
        // runs.
        checkingFromClick = true;
        setRowChecked(true);
        checkingFromClick = false;
    }

    /**
     * The popup's listener reads the position tag to learn which row was chosen; the new wrapper
     * replaces the listener from any earlier binding.
     */
    void setCheckListener(int position, CompoundButton.OnCheckedChangeListener listener) {
        radioButton.setTag(resource);
        radioButton.setTag(R.id.position_tag, position);
        radioButton.setOnCheckedChangeListener(new CheckChangeWrapper(listener));
    }

    /**
     * Title examples: an empty name with 1280 by 720 and ext mp4 gives 1280x720 MP4; an empty name
     * with no size and bitrate 128 gives 128kbit followed by the upper-cased extension.
     */
    public void bindResource(MediaResource resource) {
        this.resource = resource;

        String title = resource.name;
        if (TextUtils.isEmpty(title) && resource.width > 0 && resource.height > 0) {
            title = String.format(Locale.US, "%dx%d", resource.width, resource.height);
        }

        if (TextUtils.isEmpty(title) && resource.bitrate > 0) {
            title = String.format(Locale.US, "%dkbit", resource.bitrate);
        }

        // A null or empty name with no size and no bitrate leaves only the extension.
        if (!TextUtils.isEmpty(title)) {
            title = String.format(Locale.US, "%s %s", title, resource.ext.toUpperCase());
        } else {
            title = resource.ext.toUpperCase();
        }
        setText(R.id.item_title, title);

        // The size is written only once it is known, for example after a length request; until
        // then the row shows none.
        if (resource.sizeInBytes > 0) {
            setText(R.id.item_size, CollectionUtils.formatSize(resource.sizeInBytes));
        } else {
            setText(R.id.item_size, null);
        }
    }

    public void bindResourceWithClick(MediaResource resource) {
        bindResource(resource);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is already checked is left alone, so clicking it again reports
                // nothing.
                if (!radioButton.isChecked()) {
                    checkFromClick();
                }
            }
        });
    }

    void setRowEnabled(boolean enabled) {
        itemView.setEnabled(enabled);
    }

    void setRowChecked(boolean checked) {
        radioButton.setChecked(checked);
    }


    private class CheckChangeWrapper implements CompoundButton.OnCheckedChangeListener {
        final CompoundButton.OnCheckedChangeListener delegate;

        public CheckChangeWrapper(CompoundButton.OnCheckedChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // only forward user presses or programmatic checks from a row click
            if (buttonView.isPressed() || checkingFromClick) {
                if (null == delegate) {
                    return;
                }

                delegate.onCheckedChanged(buttonView, isChecked);
            }
        }
    }
}
