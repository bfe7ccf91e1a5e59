/*
 * Backs one grid page with its slice of ShareItems and shows each target's icon and label, loaded
 * from the PackageManager. Rows are recycled through a ViewHolder kept as the row view's tag. Taps
 * are handled by the listener that SharePagerAdapter sets on the grid, not here.
 */
package com.ralsadex.vshining.share.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.vshining.share.ShareItem;

import gotube.video.downloader.lite.R;

import java.util.List;

/**
 * Gridview按照默认的Adapter就行了
 * 只需要加载图片，名字，和点击的监听(设置在gridview上就行)
 */
public class ShareAppAdapter extends BaseAdapter {

    private Context context;
    private List<ShareItem> items;

    public ShareAppAdapter(Context context, List<ShareItem> items) {
        this.context = context;
        this.items = items;
    }

    public ShareItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a holder that tags itself on the view; a recycled row reads that tag
        // back, so every convertView must be a row this adapter inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.share_item_new, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = items.get(position).resolveInfo;
        // Icon and label are loaded again on every bind, even for recycled rows.
        holder.icon.setImageDrawable(resolveInfo.loadIcon(pm));
        holder.title.setText(resolveInfo.loadLabel(pm).toString());
        return convertView;
    }

    /**
     * The constructor stores itself as the view's tag, which the cast in getView relies on.
     */
    class ViewHolder {
        TextView title;
        ImageView icon;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.icon = (ImageView) view.findViewById(R.id.item_icon);
            view.setTag(this);
        }
    }
}
