/*
 * Shows the stored video sites in a three-column grid and lets the user open, add or delete them.
 * onCreateView binds the views, loads the store, then builds the adapter, in that order because
 * setupViews needs both. A tap opens the site's URL in DetailActivity, or in delete mode asks to
 * delete it. A long press enters delete mode, and the floating button opens a dialog that
 * validates and adds a site. After each change the fragment reloads its sites list from the store
 * and hands it to the adapter with replaceAll, logging analytics events along the way.
 */
package com.ralsadex.vshining.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.main.adapter.BaseRecycleAdapter;
import com.ralsadex.vshining.manager.BaseFragment;
import com.ralsadex.vshining.search.DetailActivity;
import com.briteria.framework.network.NetworkHelper;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSitesFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    private VideoSitesAdapter adapter;
    private Activity activity;

    private VideoSiteStore siteStore;
    /**
     * Snapshot of the store's list that backs the adapter; it is cleared and refilled after every
     * add or delete.
     */
    private ArrayList<RequestParams> sites = new ArrayList<>();

    private void setupViews() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Analytics.logEvent("fab_add_click", new Bundle());
                showAddSiteDialog();
            }
        });

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.addItemDecoration(new SimpleDividerDecoration(activity));
        adapter = new VideoSitesAdapter(activity);
        adapter.replaceAll(sites);

        adapter.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener<RequestParams>() {
            @Override
            public void onItemClick(View view, int position, RequestParams model) {
                final String title = model.getTitle();
                final String url = model.getUrl();
                // While delete mode is on, a tap asks to delete the site instead of opening it.
                if (adapter.isDeleteMode()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_name", title);
                    bundle.putString("web_url", url);
                    Analytics.logEvent("delete_web_site", bundle);
                    showDeleteDialog(model);
                    return;
                }

                // Opening a site needs a network; without one, only a toast is shown.
                if (!NetworkHelper.getInstance().isNetworkAvailable()) {
                    ToastHelper.showToastResId(activity, R.string.toast_fail_none_network, false);
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("web_name", title);
                bundle.putString("web_url", url);
                Analytics.logEvent("click_web_site", bundle);
                DetailActivity.start(activity, url);
            }
        });

        // Set before setAdapter so that the adapter wires long presses on its holders when they
        // are created.
        adapter.setListener(new VideoSitesAdapter.SiteLongClickListener<RequestParams>() {
            @Override
            public void onSiteLongClick(View view, int pos, RequestParams site) {
                // The adapter has already switched delete mode on; replacing the items rebinds the
                // grid so the delete buttons appear.
                adapter.replaceAll(sites);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Copies the store's list into a new one. The site objects are the store's own, which lets
     * removeSite later find a tapped site.
     */
    private List<RequestParams> loadSiteList() {
        List<RequestParams> result = new ArrayList();
        List<RequestParams> sites = siteStore.getSites();
        for (RequestParams site : sites) {
            result.add(site);
        }
        return result;
    }

    private void initData() {

        // A fresh store reads preferences each time the view is created.
        siteStore = new VideoSiteStore(context);
        siteStore.loadSites();
        sites.clear();
        sites.addAll(loadSiteList());
    }

    private void showAddSiteDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_add_vistes, null);
        final Dialog dialog = DialogHelper.showViewDialog(context, dialogView);
        final TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        final TextView nameEdit = (TextView) dialogView.findViewById(R.id.edit_url_title);
        final TextView urlEdit = (TextView) dialogView.findViewById(R.id.edit_url);

        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        final Button add = (Button) dialogView.findViewById(R.id.btn_add);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Analytics.logEvent("add_site_cancel", new Bundle());
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Spaces are removed anywhere in the URL but only trimmed from the name, e.g. "
                // foo .com " becomes foo.com.
                String url = urlEdit.getText().toString().trim().replace(" ", "");
                String name = nameEdit.getText().toString().trim();

                // Invalid input keeps the dialog open and shows a tip in red in its title. The
                // name is checked before the URL, which needs at least one dot.
                if (TextUtils.isEmpty(name)) {
                    dialogTitle.setText(getResources().getString(R.string.popu_add_title_tip2));
                    dialogTitle.setTextColor(getResources().getColor(R.color.color_red));
                } else if (TextUtils.isEmpty(url) || !url.contains(".")) {
                    dialogTitle.setText(getResources().getString(R.string.popu_add_title_tip));
                    dialogTitle.setTextColor(getResources().getColor(R.color.color_red));
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // addSite ignores duplicates, so the reload may show no change.
                    siteStore.addSite(url, name);
                    sites.clear();
                    sites.addAll(loadSiteList());
                    adapter.replaceAll(sites);

                    Bundle bundle = new Bundle();
                    // The event carries the URL as typed, not the form the store saved.
                    bundle.putString("video_sites_url", url);
                    bundle.putString("video_sites_name", name);
                    Analytics.logEvent("add_site_suc", bundle);
                }
            }
        });
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
    }

    private void showDeleteDialog(final RequestParams site) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_delete_video, null);
        final Dialog dialog = DialogHelper.showViewDialog(context, dialogView);
        final TextView textTips = (TextView) dialogView.findViewById(R.id.txt_delete);
        final String siteName = site.getTitle();
        textTips.setText(context.getString(R.string.delete_popu_tip, siteName));

        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        final Button delete = (Button) dialogView.findViewById(R.id.btn_delete);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cancelling also leaves delete mode, and the full rebind hides the delete
                // buttons.
                adapter.setDeleteMode(false);
                Analytics.logEvent("delete_dialog_cancel", new Bundle());
                adapter.notifyDataSetChanged();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // The site removed is the store's own object, so the removal matches even by
                // reference; delete mode ends before the reload rebinds the grid.
                siteStore.removeSite(site);
                adapter.setDeleteMode(false);
                sites.clear();
                sites.addAll(loadSiteList());
                adapter.replaceAll(sites);
                Bundle bundle = new Bundle();
                Analytics.logEvent("delete_web_site" + site.getTitle(), bundle);
            }
        });
    }

    @Override public void onPause() {
        super.onPause();
        Analytics.logVideoSiteFragment(getStayDuration());
    }

    /**
     * Leaves delete mode and rebinds when it is on, and returns whether it did, so a caller can
     * tell the request was handled.
     */
    public boolean exitDeleteMode() {
        if (isInDeleteMode()) {
            adapter.setDeleteMode(false);
            adapter.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_sites, container, false);
        activity = getActivity();
        bindViews(rootView);
        initData();
        setupViews();
        return rootView;
    }

    public boolean isInDeleteMode() {
        // False before onCreateView has built the adapter.
        return adapter != null && adapter.isDeleteMode();
    }
}
