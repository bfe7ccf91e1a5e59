/*
 * Download manager screen with three tabs (downloads, videos, music) and a multi-select delete
 * mode. initContent binds views, builds the pager, loads DownloadManager's lists and registers its
 * listeners, which onDestroy undoes along with the DownloadListRefreshEvent subscription. A long
 * press on a row enters edit mode and adds the row's tagged DownloadInfo to the selection held by
 * DownloadViewHolder, and refresh events update the delete button's count. The delete button asks
 * for confirmation; then the current fragment deletes, edit mode ends and the selection is
 * cleared.
 */
package com.ralsadex.vshining.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.activity.ToolbarActivity;
import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.DisplayHelper;
import com.ralsadex.vshining.ui.TextStyler;
import com.ralsadex.widget.CustomViewPager;
import com.ralsadex.widget.PagerSlidingTabStrip;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.ActivityRunnable;

import gotube.video.downloader.lite.R;

public class DownloadActivity extends ToolbarActivity implements View.OnLongClickListener {
    private CustomViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabPagerAdapter pagerAdapter;
    private DownloadFragment downloadFragment;
    private VideoFragment videoFragment;
    private MusicFragment musicFragment;

    private TextView deleteButton;
    private RelativeLayout deleteLayout;
    /**
     * Page last switched in through the tab listener; null until the first page change.
     */
    private PageLifecycleListener currentFragment;
    /**
     * Assigned in onPrepareOptionsMenu; setEditMode and onLongClick use it, so the menu must be
     * prepared before edit mode changes.
     */
    private MenuItem selectAllItem;

    /**
     * Runs on every DownloadListRefreshEvent to redraw the delete button's count.
     */
    private NotificationListener<DownloadListRefreshEvent> downloadListener = new NotificationListener<DownloadListRefreshEvent>() {
        @Override
        public void onNotify(String key, DownloadListRefreshEvent event) {
            updateDeleteButton();
        }
    };

    private void showDeleteConfirm(final int totalSelected, final BaseFragment fragment) {
        // No dialog for an empty selection. One selected item picks the singular title string, any
        // other count the plural one.
        if (totalSelected == 0) {
            return;
        }

        String title = totalSelected == 1 ? this.getString(R.string.delete_confirm_title, totalSelected) : this.getString(R.string.delete_confirm_titles, totalSelected);

        // The deletion runs only when OK is pressed, through DeleteConfirmListener, inside an
        // ActivityRunnable bound to this activity.
        DialogHelper.showAlertDialog(this, title, "", this.getString(R.string.btn_ok), this.getString(R.string.btn_cancel), new DeleteConfirmListener(this, new ActivityRunnable<Activity>(this) {
            @Override
            protected void perform(Activity activity) {
                fragment.onDeleted();
                DownloadActivity.this.setEditMode(false);
                DownloadViewHolder.clearSelected();
            }
        }));
    }

    private void addTaggedItem(View view, BaseFragment currentFragment) {
        // Rows carry their DownloadInfo as the view tag; views with any other tag add nothing.
        if (view.getTag() != null && (view.getTag() instanceof DownloadInfo)) {
            currentFragment.addToSelection((DownloadInfo) view.getTag());
        }
    }

    /**
     * Editing stops swiping and tab taps, which keeps the user on the current page, shows
     * select-all and the delete bar, and passes the mode to the current fragment.
     */
    private void setEditMode(boolean isEditMode) {
        BaseFragment fragment = (BaseFragment) this.getCurrentFragment();

        this.setTitle(isEditMode ? R.string.files_edit : R.string.title_download_manager);
        this.viewPager.setCanScroll(!isEditMode);
        this.tabStrip.setTabsEnabled(!isEditMode);
        fragment.setEditMode(isEditMode);
        this.selectAllItem.setVisible(isEditMode);
        this.deleteLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {
        this.viewPager = (CustomViewPager) this.findViewById(R.id.viewPager);
        this.deleteButton = (TextView) this.findViewById(R.id.delete_btn);
        this.deleteLayout = (RelativeLayout) this.findViewById(R.id.delete_layout);
        this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.scrollingTabs);
    }

    private void setupPager() {
        this.setTitle(R.string.title_download_manager);

        this.setupNavigation();
        // Lists are loaded and listeners registered before the fragments are created; onDestroy
        // unregisters them.
        DownloadManager.getInstance().loadLists();
        DownloadManager.getInstance().registerListeners();

        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        this.downloadFragment = new DownloadFragment();
        this.videoFragment = new VideoFragment();
        this.musicFragment = new MusicFragment();
        pagerAdapter.addFragment(this.downloadFragment, this.getResources().getString(R.string.file_download));
        pagerAdapter.addFragment(this.videoFragment, this.getResources().getString(R.string.file_video));
        pagerAdapter.addFragment(this.musicFragment, this.getResources().getString(R.string.file_music));
        // The page limit equals the page count, so all three fragments stay alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        viewPager.setAdapter(this.pagerAdapter);
        this.tabStrip.setVisibility(View.VISIBLE);
        this.tabStrip.setViewPager(this.viewPager);
        this.tabStrip.setTabsEnabled(true);
        this.tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (DownloadActivity.this.pagerAdapter.getItem(position) != null) {
                    PageLifecycleListener nextFragment = (PageLifecycleListener) DownloadActivity.this.pagerAdapter.getItem(position);
                    // When no page was recorded yet, page 0 is treated as the one leaving, since
                    // the pager opens there.
                    if (DownloadActivity.this.currentFragment != null) {
                        DownloadActivity.this.currentFragment.onSwitchOut();
                    } else {
                        ((PageLifecycleListener) pagerAdapter.getItem(0)).onSwitchOut();
                    }
                    DownloadActivity.this.currentFragment = nextFragment;
                    nextFragment.onSwitchIn();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    private void updateDeleteButton() {
        // Example: with 2 keys selected and a label of Delete, the text becomes Delete (2), with
        // the color applied from the opening parenthesis to the end.
        int totalNum = DownloadViewHolder.selectedKeys.size();
        String deleteText = this.getString(R.string.files_delete);

        if (totalNum > 0) {
            deleteText = deleteText + " (" + totalNum + ")";
            this.deleteButton.setEnabled(false);
            this.deleteButton.setText(TextStyler.applyColor(deleteText, deleteText.indexOf("("), deleteText.length(), -226559));
            this.deleteLayout.setSelected(false);
        } else {
            this.deleteButton.setEnabled(true);
            this.deleteButton.setText(deleteText);
            this.deleteLayout.setSelected(true);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState, View contentView) {
        this.bindViews();
        this.setupPager();
        NotificationCenter.getInstance().register(DownloadListRefreshEvent.class, this.downloadListener);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_download_browser;
    }

    public Fragment getCurrentFragment() {
        // Null before setupPager runs; otherwise the fragment of the page shown now.
        return this.pagerAdapter != null ? this.pagerAdapter.getItem(this.viewPager.getCurrentItem()) : null;
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) getCurrentFragment();

        // Back first leaves edit mode and drops the selection; only outside edit mode does it
        // close the screen.
        if (fragment != null && fragment.isEditing()) {
            this.setEditMode(false);
            DownloadViewHolder.clearSelected();
        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    /**
     * Does nothing outside edit mode; the count passed comes from the shared selection.
     */
    public void onDeleteClick(View view) {
        BaseFragment fragment = (BaseFragment) getCurrentFragment();
        if (fragment.isEditing()) {
            this.showDeleteConfirm(DownloadViewHolder.selectedKeys.size(), fragment);
        }
    }

    @Override
    protected void onDestroy() {
        DownloadManager.getInstance().unregisterListeners();
        NotificationCenter.getInstance().unregister(DownloadListRefreshEvent.class, this.downloadListener);
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        BaseFragment fragment = (BaseFragment) this.getCurrentFragment();
        if (!fragment.isEditing()) {
            this.setEditMode(true);
        }
        if (fragment instanceof DownloadFragment) {
            this.selectAllItem.setVisible(false);
        } else {
            this.selectAllItem.setVisible(true);
        }
        this.addTaggedItem(view, fragment);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        // Select-all goes to the current fragment; search opens FilesSearchActivity with no
        // search_key extra. Both fall through to the superclass.
        if (item.getItemId() == R.id.action_select_all && (fragment = this.getCurrentFragment()) != null) {
            ((BaseFragment) fragment).selectAll();
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, FilesSearchActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.selectAllItem = menu.findItem(R.id.action_select_all);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog click handler that runs its action only for the positive button, posted 100 ms later
     * on the handler DisplayHelper gives for the activity, so it runs after this callback returns.
     */
    private static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final Runnable action;

        public DeleteConfirmListener(Activity activity, Runnable action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE)
                DisplayHelper.getHandler(this.activity).postDelayed(this.action, 100L);
        }
    }
}
