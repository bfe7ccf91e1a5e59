/*
 * Keeps the user's list of video sites in memory and mirrors it into preferences as one JSON array
 * string, with a version number stored beside it. loadSites must run before getSites returns
 * anything. It seeds the list from VideoSourceUtil.DEFAULT_SOURCES when nothing is stored, and
 * otherwise parses the stored array. addSite and removeSite change the in-memory list, then
 * rewrite the whole array through saveSites. Each site's icon index points into
 * VideoSourceUtil.SITE_ICONS, and Integer.MAX_VALUE stands for the default icon.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoSourceUtil;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.ListUtils;
import com.briteria.framework.util.PreferenceStore;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class used to load video sites from local json and store url into the json
 */

public class VideoSiteStore {

    /**
     * Preference key holding the whole site list as a JSON array string; an empty or missing value
     * makes loadSites fall back to the defaults.
     */
    private static final String KEY_VIDEO_SITES = "video_sites_key";

    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_ICON_INDEX = "icon_index";

    /**
     * The stored version defaults to 0 when absent, so a list saved without a version counts as
     * outdated; loadSitesFromJson then guesses missing sources and rewrites the list, stamping
     * VERSION.
     */
    private static final String KEY_VIDEO_SITES_VERSION = "video_sites_version";
    private static final int VERSION = 1;

    /**
     * In-memory list in display order; getSites hands out copies of it, and every change is
     * followed by a full rewrite through saveSites.
     */
    private List<RequestParams> sites;
    private Context context;

    public VideoSiteStore(Context appContext) {
        context = appContext.getApplicationContext();
        sites = new ArrayList<>();
    }

    /**
     * Each site becomes {url, title, icon_index from iconIndex, source}. The source is added only
     * when it is known. Any exception is logged, and preferences stay untouched because both writes
     * come after the loop.
     */
    private static void saveSites(Context context, List<RequestParams> sites) {
        try {
            JSONArray sitesJsonArr = new JSONArray();
            for (RequestParams site : sites) {
                JSONObject siteJson = new JSONObject();
                siteJson.put(KEY_URL, site.getUrl());
                siteJson.put(KEY_TITLE, site.getTitle());
                siteJson.put(KEY_ICON_INDEX, site.getIconIndex());
                // An entry saved without a source is read back through the version branch of
                // loadSitesFromJson, where it gets a guessed source only if the version has
                // changed.
                if (!VideoSource.unknown.equals(site.getSource()) && site.getSource() != null) {
                    siteJson.put(KEY_SOURCE, site.getSource().toString());
                }

                sitesJsonArr.put(siteJson);
            }
            PreferenceStore.putString(context, KEY_VIDEO_SITES, sitesJsonArr.toString());
            PreferenceStore.putInt(context, KEY_VIDEO_SITES_VERSION, VERSION);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    private void loadSitesFromJson(String siteJson) {

        boolean needWriteBack = PreferenceStore.getInt(context, KEY_VIDEO_SITES_VERSION, 0) != VERSION;

        try {
            // A parse error here or in any entry jumps to the catch below and discards the local
            // list, so the field gets none of the entries from this call.
            JSONArray sitesJsonArr = new JSONArray(siteJson);
            List<RequestParams> sites = new ArrayList<>(sitesJsonArr.length());
            for (int i = 0; i < sitesJsonArr.length(); i++) {
                JSONObject siteJSON = sitesJsonArr.getJSONObject(i);
                // optString yields an empty string when the key is missing, and such entries are
                // skipped by the check below.
                String url = siteJSON.optString(KEY_URL);

                // icon index from json
                int iconIndex = siteJSON.optInt(KEY_ICON_INDEX, -1);

                // saved source name
                String siteSource = siteJSON.optString(KEY_SOURCE);
                if (!TextUtils.isEmpty(url)) {

                    // use the saved source; without one, guess it from the url only when
                    // the stored data has another version
                    VideoSource source = VideoSource.unknown;
                    if (!TextUtils.isEmpty(siteSource)) {

                        // use the saved source
                        try {
                            // valueOf throws for a name that is not a VideoSource constant, and
                            // the catch turns that into an unknown source with the default icon,
                            // dropping any stored icon index.
                            source = VideoSource.valueOf(siteSource);
                            if (iconIndex == -1) {
                                iconIndex = VideoSourceUtil.indexOfSource(source);
                            }
                        } catch (Exception e) {
                            source = VideoSource.unknown;
                            iconIndex = Integer.MAX_VALUE;
                        }

                    } else if (needWriteBack){
                        // guess the source from the url to update to the current version
                        try {
                            source = VideoSource.guessSourceFromURLByAuthority(url);
                            if(iconIndex == -1) {
                                iconIndex = VideoSourceUtil.indexOfSource(source);
                            }

                        } catch (Exception e) {
                            source = VideoSource.unknown;
                            iconIndex = Integer.MAX_VALUE;
                        }
                    } else {
                        // Same version and no saved source means the icon becomes the default even
                        // when an icon_index was stored, e.g. {url, title, icon_index 2} without a
                        // source loads with Integer.MAX_VALUE.
                        iconIndex = Integer.MAX_VALUE;
                    }

                    RequestParams site = new RequestParams();
                    String title = siteJSON.optString(KEY_TITLE);
                    site.setTitle(title);
                    site.setUrl(url);
                    site.setSource(source);
                    // Any -1 still left here becomes the default marker, so the array lookup below
                    // never receives it.
                    if (iconIndex == -1) {
                        iconIndex = Integer.MAX_VALUE;
                    }
                    site.setIconIndex(iconIndex);
                    // iconIndex is an index into SITE_ICONS. Integer.MAX_VALUE, or any index past
                    // its end, means R.drawable.ic_default.
                    if (iconIndex < VideoSourceUtil.SITE_ICONS.length) {
                        site.setIconResId(VideoSourceUtil.SITE_ICONS[iconIndex]);
                    } else {
                        site.setIconResId(R.drawable.ic_default);
                    }

                    // Set from VideoSourceUtil.isPreferredSource; the adapter shows it as the
                    // item_no_download marker.
                    site.setNoDownload(VideoSourceUtil.isPreferredSource(source));
                    sites.add(site);
                }
            }

            this.sites.addAll(sites);

        } catch (Exception e) {
            AppLogger.logException(e);
        }

        // write back if necessary
        if (needWriteBack && !this.sites.isEmpty()) {
            // The local list is scoped to the try, so this writes the field. An empty field skips
            // the write, which leaves the old version stored and the guessing to be tried again on
            // the next load.
            saveSites(context, sites);
        }
    }

    /**
     * Matches the URL against VideoSourceUtil.listedSources in order, and the first source whose
     * title occurs in it, ignoring case, wins. A match replaces the URL with the source's domain
     * authority and the title with the source's title. The index i also picks from SITE_ICONS, so
     * a source titled Foo at index 3 matches foo.com/x and gets icon index 3. With no match, the
     * URL and title stay as given.
     */
    private static void fillSiteInfo(RequestParams site) {
        String url = site.getUrl();

        int length = VideoSourceUtil.listedSources.length;
        for (int i = 0; i < length; i++) {
            VideoSource source = VideoSourceUtil.listedSources[i];
            String name = source.getTitle();
            if (containsIgnoreCase(url, name)) {
                String authority = source.getDomainAuthority();
                if (i < VideoSourceUtil.SITE_ICONS.length) {
                    site.setIconResId(VideoSourceUtil.SITE_ICONS[i]);
                    site.setIconIndex(i);
                } else {
                    site.setIconResId(R.drawable.ic_default);
                    site.setIconIndex(Integer.MAX_VALUE);
                }
                site.setSource(source);
                site.setUrl(authority);
                site.setTitle(name);

                site.setNoDownload(VideoSourceUtil.isPreferredSource(source));
                return;
            }
        }

        // set default values
        site.setSource(VideoSource.unknown);
        site.setIconResId(R.drawable.ic_default);
        site.setIconIndex(Integer.MAX_VALUE);
    }

    private boolean hasSiteWithUrl(String url) {
        boolean isContained = false;
        for (RequestParams site : sites) {
            if (TextUtils.equals(url, site.getUrl())) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Both strings are lowercased with the default locale before the substring test; a null
     * argument throws.
     */
    private static boolean containsIgnoreCase(String str, String searchStr) {
        str = str.toLowerCase();
        searchStr = searchStr.toLowerCase();
        return str.contains(searchStr);
    }

    private static List<RequestParams> getDefaultSites() {
        return buildDefaultSites();
    }

    /**
     * Returns null rather than an empty list when DEFAULT_SOURCES is empty.
     */
    private static List<RequestParams> buildDefaultSites() {
        List<RequestParams> defSites = null;
        int length = VideoSourceUtil.DEFAULT_SOURCES.length;
        if (length != 0) {
            defSites = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                VideoSource source = VideoSourceUtil.DEFAULT_SOURCES[i];
                RequestParams site = new RequestParams();
                // Position i in DEFAULT_SOURCES also indexes SITE_ICONS; positions past the icon
                // array get the default icon and the Integer.MAX_VALUE marker.
                if (i < VideoSourceUtil.SITE_ICONS.length) {
                    site.setIconResId(VideoSourceUtil.SITE_ICONS[i]);
                    site.setIconIndex(i);
                } else {
                    site.setIconResId(R.drawable.ic_default);
                    site.setIconIndex(Integer.MAX_VALUE);
                }
                site.setSource(source);
                site.setUrl(source.getDomainAuthority());
                site.setTitle(source.getTitle());

                site.setNoDownload(VideoSourceUtil.isPreferredSource(source));

                defSites.add(site);
            }
        }
        return defSites;
    }

    /**
     * Appends to the list without clearing it. An empty or missing stored string seeds the
     * defaults and saves them at once, which also stores the version.
     */
    void loadSites() {
        String serialized = PreferenceStore.getString(context, KEY_VIDEO_SITES);
        if (TextUtils.isEmpty(serialized)) {

            List<RequestParams> defSites = getDefaultSites();
            if (!ListUtils.isEmpty(defSites)) {
                sites.addAll(defSites);
                saveSites(context, defSites);
            }
        } else {
            loadSitesFromJson(serialized);
        }
    }

    public void removeSite(RequestParams site) {
        // List.remove compares with equals and drops only the first match; the list is rewritten
        // only when something was removed.
        if (sites.remove(site)) {
            saveSites(context, sites);
        }
    }

    public void addSite(String url, String title) {
        try {
            RequestParams site = new RequestParams(title, url);

            // fill with video source info
            fillSiteInfo(site);

            url = site.getUrl();

            // check if it has been duplicated, also as stored with the scheme prefixed below
            if (hasSiteWithUrl(url) || hasSiteWithUrl("http://" + url)) {
                return;
            }

            // prefix a scheme when missing
            if (!url.toLowerCase().startsWith("http")) {
                site.setUrl("http://" + url);
            }
            sites.add(site);
            saveSites(context, sites);
        } catch (Exception e) {
            // Any failure, such as a null URL reaching toLowerCase, is logged, and the list is
            // left without the new site.
            AppLogger.logException(e);
        }
    }

    public List<RequestParams> getSites() {
        // Returns a new list holding the same site objects, so callers can reorder or clear it
        // without touching the store, while edits to a site object are shared.
        return new ArrayList<>(sites);
    }
}
