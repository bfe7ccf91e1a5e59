/*
 * Lays out share targets as pages of up to six in a grid, and turns a tap into an ACTION_SEND
 * intent aimed at the chosen activity, shown through a chooser. instantiateItem copies the page's
 * slice of items into a ShareAppAdapter and attaches a click listener that first dismisses
 * ShareDialog and then picks a path. App items share a store-link text. Items with no file, or
 * bound for most apps, share a text with the video link. Two listed packages receive the file
 * itself. Both text builders end in startShareIntent.
 */
package com.ralsadex.vshining.share.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralsadex.vshining.share.ShareDialog;
import com.ralsadex.vshining.share.ShareItem;
import com.ralsadex.vshining.share.ShareTracker;
import com.ralsadex.vshining.share.ShareType;

import gotube.video.downloader.lite.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SharePagerAdapter extends PagerAdapter {

    private Context context;
    private List<ShareItem> items;
    private int pageCount;
    /**
     * Must equal the six used by ShareTargets.getPageCount, or the page count and the slices
     * disagree.
     */
    private int itemsPerPage = 6;

    public SharePagerAdapter(Context context, List<ShareItem> items, int pageCount) {
        this.context = context;
        this.items = items;
        this.pageCount = pageCount;
    }

    /**
     * info.text becomes both the subject and the chooser title; the full text adds the store link
     * on a new line.
     */
    private void shareAppText(ShareItem info) {
        Resources resources = context.getResources();
        String recommend = resources.getString(R.string.legend, resources.getText(R.string.app_name));
        String gp = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String full = recommend + "\n" + gp;
        info.text = recommend;
        startShareIntent(info, full);
    }

    /**
     * 通过 Intent 去分享唉。
     */
    private void startShareIntent(ShareItem info, String shareText) {
        String packageName = info.resolveInfo.activityInfo.packageName;
        final Intent share = new Intent(Intent.ACTION_SEND);
        if (info.type.equals(ShareType.app) || info.type.equals(ShareType.url)) {
            share.setType("text/plain");
        } else {
            share.setType("video/*");
        }
        // The intent names an explicit component but is still wrapped in a chooser below.
        share.setComponent(new ComponentName(packageName, info.resolveInfo.activityInfo.name));
        share.putExtra(Intent.EXTRA_SUBJECT, info.text);
        if (info.type.equals(ShareType.app) || info.type.equals(ShareType.url)) {
            share.putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
            File file = new File(shareText);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        // NEW_TASK lets startActivity run from a context that is not an Activity.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(share, info.text));
    }

    /**
     * Builds the shared text from the video's source, title, link and time, with the time falling
     * back to the current moment.
     */
    private void shareVideo(ShareItem item) {
        String url = item.video.watchLink;
        String title = item.video.getTitle();
        String time = item.video.publishTime;
        if (TextUtils.isEmpty(time)) {
            time = formatNow();
        }

        String recommend = context.getString(R.string.share_from_legend, context.getText(R.string.app_name));
        String text;
        // With no title the text is "[source] " plus the recommended-video string, "-", the time,
        // a space and the legend, then a newline and the link; with a title it is "[source]
        // title", the legend and the link, each on its own line.
        if (TextUtils.isEmpty(title)) {
            text = "[" + item.video.getSource().toString() + "] " +
                    context.getResources().getString(R.string.recommended_video) +
                    "-" + time + " " + recommend + "\n" + url;
        } else {
            text = "[" + item.video.getSource().toString() + "] " + title + "\n" + recommend + "\n" + url;
        }

        startShareIntent(item, text);
    }

    /**
     * The pattern ends with a space, so the formatted time carries a trailing blank.
     */
    private static String formatNow() {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ").format(new Date(System.currentTimeMillis()));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView view = (GridView) View.inflate(context, R.layout.include_share_grid_view, null);
        // Page 1 gives index 6 and end 12; with 8 items the loop copies items 6 and 7, so the last
        // page can be shorter than six.
        int index = position * itemsPerPage;
        final int end = index + itemsPerPage;
        final List<ShareItem> pageItems = new ArrayList<>();
        while (index < items.size() && index < end) {
            pageItems.add(items.get(index));
            index++;
        }

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The popup closes before the share starts. position indexes this page's slice, not
                // the full list.
                ShareDialog.dismiss();
                ShareItem item = pageItems.get(position);
                ActivityInfo info = item.resolveInfo.activityInfo;
                ShareType type = item.type;
                if (type.equals(ShareType.app)) {
                    shareAppText(item);
                } else {
                    String filePath = item.filePath;
                    if (TextUtils.isEmpty(filePath)) {
                        // Switching the type to url before shareVideo makes startShareIntent send
                        // the link as text instead of a file stream.
                        item.type = ShareType.url;
                        shareVideo(item);
                    } else {
                        String packageName = info.packageName;
                        if (packageName.equals("com.dewmobile.kuaiya") ||
                                packageName.equals("com.android.bluetooth")) {
                            startShareIntent(item, filePath);
                        } else {
                            // Every other app gets the link text; this is the only path that
                            // reports the share.
                            item.type = ShareType.url;
                            shareVideo(item);
                            ShareTracker.reportShare(item);
                        }
                    }
                }
            }
        });

        // The grid reads the same slice that the click listener indexes, so grid positions line up
        // with pageItems.
        view.setAdapter(new ShareAppAdapter(context, pageItems));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // Each page object is the GridView itself, as isViewFromObject expects.
            container.removeView((GridView) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Reports at least one page, so an empty target list still shows an empty grid.
        return pageCount > 0 ? pageCount : 1;
    }

}
