/*
 * Shows a group header row, turning the adapter's group key into a title and an icon.
 */
package com.ralsadex.vshining.download;

import android.content.Context;
import android.view.View;

import gotube.video.downloader.lite.R;

public class GroupViewHolder extends BaseViewHolder<Integer> {
    int groupType;
    CharSequence groupTitle;
    int groupIcon;

    public GroupViewHolder(Context context, View view) {
        super(context, view);
    }

    public void bind(Integer data) {
        setGroupType(data);
        setText(R.id.group_title, groupTitle);
        setImageRes(R.id.group_icon, groupIcon);
    }

    /**
     * Key 1 is audio, and any key with bit 2 set, such as 3, is video. Other keys keep whatever
     * title and icon the recycled holder had before.
     */
    public void setGroupType(int type) {
        groupType = type;
        if (type == 1) {
            groupTitle = getContext().getResources().getText(R.string.option_group_audio);
            groupIcon = R.drawable.ic_list_music;
        } else if ((type & 2) != 0) {
            groupTitle = getContext().getResources().getText(R.string.option_group_video);
            groupIcon = R.drawable.ic_list_video;
        }
    }
}
