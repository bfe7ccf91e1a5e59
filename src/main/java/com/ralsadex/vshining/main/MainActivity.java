/*
 * Main screen of the app. It sets up the drawer and toolbar menus, a single-page ViewPager holding
 * VideoSitesFragment, and a download-count badge fed by NotificationCenter. It also shows a
 * first-run tip overlay gated by the main_first_coming preference and exits on a double back
 * press. Update intents, including ones built from pushes by PushMessageHelper, get a dialog that
 * can open the app store. onCreate wires the views before the pager, registers the count listener,
 * and then handles the launch intent. onNewIntent handles later intents, and onDestroy removes the
 * listeners again.
 */
package com.ralsadex.vshining.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.activity.BaseActivity;
import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.DisplayHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.manager.DownloadActivity;
import com.ralsadex.vshining.manager.PageLifecycleListener;
import com.ralsadex.vshining.manager.TabPagerAdapter;
import com.ralsadex.vshining.search.SearchNavigator;
import com.ralsadex.vshining.settings.SettingsActivity;
import com.ralsadex.vshining.share.ShareDialog;
import com.ralsadex.vshining.share.ShareItem;
import com.ralsadex.vshining.share.ShareTracker;
import com.ralsadex.vshining.share.ShareType;
import com.ralsadex.vshining.ui.TextStyler;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.ActivityCallback;
import com.briteria.framework.util.PreferenceStore;

import gotube.video.downloader.lite.R;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private VideoSitesFragment homeFragment;
    /**
     * Stays null until the first page change. onPageSelected treats that null as page 0 being
     * current.
     */
    private PageLifecycleListener currentFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;
    private FrameLayout firstTipFrame;
    private LinearLayout firstTipLayout;
    private ClickToolbar toolbar;
    private ImageView arrowImage;
    private TextView homeTextView;
    private TextView mainTipText;
    private TextView downloadCountView;
    /**
     * Together with backPressCount, this holds the state for exitOnDoubleBack.
     */
    private long lastBackPressTime;
    private int backPressCount;

    /**
     * Used for both the toolbar and the drawer header, which share these ids, so a click in either
     * place reaches the same onClick cases.
     */
    private void bindMenuClicks(View root) {
        root.findViewById(R.id.setting).setOnClickListener(this);
        root.findViewById(R.id.share).setOnClickListener(this);
        root.findViewById(R.id.rate).setOnClickListener(this);
        root.findViewById(R.id.file).setOnClickListener(this);
    }

    /**
     * count is unboxed, so it must not be null. Zero hides the badge, and any other value shows it
     * with the number.
     */
    private void updateDownloadCount(Integer count) {
        downloadCountView.setText(String.valueOf(count));
        downloadCountView.setVisibility(count==0? View.GONE:View.VISIBLE);
    }

    /**
     * Reacts only to notifications whose key is "DownloadCountHelper" and updates the badge from
     * them.
     */
    private NotificationListener<Integer> downloadCountListener = new NotificationListener<Integer>() {
        private boolean matchesKey(String key) {
            return TextUtils.equals("DownloadCountHelper", key);
        }

        @Override
        public void onNotify(String key, final Integer count) {
            if (matchesKey(key)) {
                MainActivity.this.updateDownloadCount(count);
            }
        }
    };

    /**
     * Static listener that holds only the activity and the callback it was given. Only the
     * positive button acts, by posting onConfirm to the activity's handler 100ms later; the other
     * buttons do nothing.
     */
    private static class UpdateDialogListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final Runnable onConfirm;
        UpdateDialogListener(Activity activity, Runnable onConfirm) {
            this.activity = activity;
            this.onConfirm = onConfirm;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DisplayHelper.getHandler(activity).postDelayed(onConfirm, 100);
            }
        }
    }

    /**
     * First tries an ACTION_VIEW intent for marketUrl restricted to pkgName and starts it if some
     * activity resolves it. Otherwise it opens browserUrl, or shows a no-browser toast if nothing
     * can handle it. If the first step fails and browserUrl is empty, nothing happens.
     */
    private void openAppStore(String pkgName, String marketUrl, String browserUrl) {
        PackageManager packageManager = getPackageManager();
        // Fast to launch app if exists
        if (!TextUtils.isEmpty(marketUrl) || !TextUtils.isEmpty(pkgName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!TextUtils.isEmpty(marketUrl)) {
                intent.setData(Uri.parse(marketUrl));
            }
            // When pkgName is empty this passes null, which leaves the intent unrestricted to any
            // package.
            intent.setPackage(pkgName);
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName != null) {
                startActivity(intent);
                return;
            }
        }

        // Else open Google store by browser
        if (!TextUtils.isEmpty(browserUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(browserUrl));
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName != null) {
                startActivity(intent);
            } else {
                ToastHelper.showToastResId(this, R.string.no_browser, false);
            }
        }
    }

    private void handleUpdateIntent() {
        Intent intent = getIntent();
        // Any other action, including an ordinary launcher intent, is only logged and ignored.
        if (!TextUtils.equals("com.intent.action.fcm.update", intent.getAction())) {
            AppLogger.error("MainActivity", "fcm message lost action");
            return;
        }

        // Check params
        Bundle params = intent.getExtras();
        if (params==null || !params.containsKey("version")) {
            AppLogger.error("MainActivity", "fcm message lost params version");
        } else {
            // The dialog appears only for a newer version. For example, a pushed version of 12
            // against a current code of 10 prompts the user, while 10 or lower does nothing.
            int version = params.getInt("version", 0);
            int currentVersion = VersionUtils.getVersionCode(getApplicationContext());
            if (currentVersion < version) {
                // Confirm before open market
                final String pkgName = params.getString("package");
                final String marketUrl = params.getString("market_url");
                final String browserUrl = params.getString("browser_url");

                DialogHelper.showResAlertDialog(this,
                        R.string.tip_update_title, R.string.tip_update_confirm,
                        R.string.update_now, R.string.update_later,
                        R.style.DialogTitleTheme,
                        new UpdateDialogListener(this, new ActivityCallback<Activity>(this) {
                    @Override
                    protected void onActivity(Activity activity) {
                        // The strings are captured as final locals, so the callback still has them
                        // after this method returns.
                        openAppStore(pkgName, marketUrl, browserUrl);
                    }
                }));
            }
        }
    }

    /**
     * Shows the first-run overlay. In home_tip_txt it colours the tip_dailymotion and tip_vimeo
     * substrings, and in home_tip_pop_txt it colours home_tip_not. A substring that is not found
     * (indexOf returns -1) is left uncoloured, and its setText is skipped.
     */
    private void showFirstTip() {
        firstTipLayout.setVisibility(View.VISIBLE);
        firstTipFrame.setVisibility(View.VISIBLE);
        arrowImage.setVisibility(View.VISIBLE);

        String homeTip = getResources().getString(R.string.home_tip_txt);
        String popTip = getResources().getString(R.string.home_tip_pop_txt);
        String dailymotionTip = getResources().getString(R.string.tip_dailymotion);
        String notTip = getResources().getString(R.string.home_tip_not);
        String vimeoTip = getResources().getString(R.string.tip_vimeo);
        int color = getResources().getColor(R.color.primary_yellow);

        SpannableStringBuilder ssb = new SpannableStringBuilder(homeTip);
        int index = homeTip.indexOf(dailymotionTip);
        if (index != -1) {
            // end is exclusive, e.g. a match at index 5 of a 9-character tip gives the range 5 to
            // 14.
            int end = index + dailymotionTip.length();
            homeTextView.setText(TextStyler.applyColor(ssb, homeTip, index, end, color));
        }

        index = homeTip.indexOf(vimeoTip);
        if (index != -1) {
            int end = index + vimeoTip.length();
            homeTextView.setText(TextStyler.applyColor(ssb, homeTip, index, end, color));
        }

        index = popTip.indexOf(notTip);
        if (index != -1) {
            int end = index + notTip.length();
            mainTipText.setText(TextStyler.applyColor(popTip, index, end, color));
        }

        firstTipFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the flag before hiding means the tip is not shown again on later
                // launches.
                PreferenceStore.putBoolean(MainActivity.this, "main_first_coming", true);
                hideFirstTip();
            }
        });
    }

    private void hideFirstTip() {
        firstTipLayout.setVisibility(View.GONE);
        arrowImage.setVisibility(View.GONE);
        firstTipFrame.setVisibility(View.GONE);
    }

    private void applyStatusBarColor() {
        // Colouring the status bar needs API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark_yellow));
        }
    }

    private void bindViews() {
        firstTipFrame = (FrameLayout) findViewById(R.id.frame_layout);
        firstTipLayout = (LinearLayout) findViewById(R.id.layout_first_tip);
        arrowImage = (ImageView) findViewById(R.id.img_arrow);
        homeTextView = (TextView) findViewById(R.id.home_txt);
        mainTipText = (TextView) findViewById(R.id.main_tip_text);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        findViewById(R.id.search_text).setOnClickListener(this);

        View downloadManagerLayout = findViewById(R.id.download_manager);
        downloadCountView = (TextView) findViewById(R.id.download_count);
        downloadManagerLayout.setOnClickListener(this);
        // The badge is seeded from DownloadCounter so it is correct before the first count
        // notification arrives.
        updateDownloadCount(DownloadCounter.getInstance().getCount());
    }

    private void setupViewPager() {
        // The adapter holds only the home fragment and the tab strip is hidden, so there is
        // normally just one page.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        homeFragment = new VideoSitesFragment();

        pagerAdapter.addFragment(homeFragment, getResources().getString(R.string.video_site));
        tabLayout.setVisibility(View.GONE);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                // The outgoing page gets onSwitchOut before the new one gets onSwitchIn. The first
                // time, with no currentFragment, page 0 is assumed to be the outgoing page.
                if (pagerAdapter.getItem(position) != null) {
                    PageLifecycleListener page = (PageLifecycleListener) pagerAdapter.getItem(position);
                    if(currentFragment != null) {
                        currentFragment.onSwitchOut();
                    } else {
                        PageLifecycleListener firstPage = (PageLifecycleListener) pagerAdapter.getItem(0);
                        firstPage.onSwitchOut();
                    }
                    currentFragment = page;
                    page.onSwitchIn();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves the home fragment's delete mode, then
        // dismisses the first-run tip (saving the flag). Only when none of these apply does it
        // count toward exiting.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (homeFragment==null || !homeFragment.exitDeleteMode()) {
                if (View.GONE == firstTipFrame.getVisibility()) {
                    exitOnDoubleBack();
                } else {
                    PreferenceStore.putBoolean(this, "main_first_coming", true);
                    hideFirstTip();
                }
            }
        }
    }

    private boolean isWithinBackPressWindow() {
        long intervalTime = System.currentTimeMillis() - lastBackPressTime;
        // A press counts as a repeat only if it comes less than 3000 ms after the previous one.
        return (intervalTime < 3000L);
    }

    /**
     * Exit app when back pressed for double
     */
    private void exitOnDoubleBack() {
        // Example: a press at 0 ms sets the count to 1 and shows a toast, and a press at 2000 ms
        // makes it 2 and finishes every activity. A press at 5000 ms after a single earlier press
        // starts over at 1.
        if (!isWithinBackPressWindow()) {
            backPressCount = 1;
        } else {
            backPressCount += 1;
        }
        lastBackPressTime = System.currentTimeMillis();

        // Exit app when press for double
        if (backPressCount == 1) {
            ToastHelper.showToastResId(this, R.string.press_again_exit, false);
        } else {
            ActivityTracker.finishAll();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case sets the event name that is logged after its action. Ids not listed leave it
        // empty.
        String eventName = "";
        switch (v.getId()) {
            case R.id.search_text: {
                eventName = "click_main_search";
                SearchNavigator.startSearch(MainActivity.this);
                break;
            }
            case R.id.download_manager: {
                eventName = "click_manager";
                // Go to download manager page
                Intent intent = new Intent(this, DownloadActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.setting: {
                eventName = "click_slide_setting";
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.share: {
                eventName = "click_share_app";
                // Show the share popup for the app
                ShareTracker.reportShareClick(ShareType.app.toString());
                ShareItem item = new ShareItem();
                item.type = ShareType.app;
                ShareDialog.showPopup(this, v, item);
                break;
            }
            case R.id.rate: {
                eventName = "click_rate";
                // Jump to Google store
                String pkgName = getPackageName();
                // Tries the store app first with a market URI for this package, then falls back to
                // the store's web page for the same package.
                openAppStore("com.android.vending", "market://details?id=" + pkgName,
                        "https://play.google.com/store/apps/details?id=" + pkgName);
                break;
            }
            case R.id.file: {
                eventName = "click_slide_file";
                Intent intent = new Intent(this, DownloadActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }

        Analytics.logEvent(eventName, new Bundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vsh_main);

        applyStatusBarColor();

        // The layout's toolbar must be a ClickToolbar, otherwise this cast throws.
        toolbar = (ClickToolbar) findViewById(R.id.toolbar);
        bindMenuClicks(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        bindMenuClicks(navigationView.getHeaderView(0));
        // ActionBarDrawerToggle registered its own navigation listener through this toolbar.
        // Because ClickToolbar keeps a list, the drawer toggle and this analytics listener both
        // run on a navigation click.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("click_home", new Bundle());
            }
        });

        bindViews();
        setupViewPager();
        // The tip is shown on every create until main_first_coming has been saved as true.
        if (!PreferenceStore.getBoolean(this, "main_first_coming", false)) {
            showFirstTip();
        }

        // Listener for download count change
        NotificationCenter.getInstance().register("DownloadCountHelper", downloadCountListener);

        // Handles the launch intent after the views and the badge listener are set up, since the
        // update dialog is shown on this activity.
        handleUpdateIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listeners releases the toolbar's references to this activity's listeners.
        // Unregistering stops count updates from reaching a destroyed activity.
        toolbar.clearNavigationListeners();
        NotificationCenter.getInstance().unregister("DownloadCountHelper", downloadCountListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleUpdateIntent reads getIntent. Without it, the original
        // launch intent would be checked again.
        setIntent(intent);
        handleUpdateIntent();
    }
}
