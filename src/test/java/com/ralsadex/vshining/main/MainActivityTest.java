/*
 * Checks the main screen through Robolectric: the site grid, adding and deleting sites, the
 * divider drawing, and the toolbar's setting, share, rate and navigation actions, plus the
 * back-press exit. open() builds a fresh activity before each test and is called again to stand in
 * for a restart. The helpers read the grid adapter's items, lay the grid out so that rows exist,
 * fill in the add-site dialog, and register fake apps in the package manager for the share and
 * rate tests.
 */
package com.ralsadex.vshining.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.vshining.search.DetailActivity;
import com.ralsadex.vshining.settings.SettingsActivity;
import com.ralsadex.vshining.share.adapter.ShareAppAdapter;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoSourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import gotube.video.downloader.lite.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup before the grid is looked up and read.
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again by tests that recreate the view holding the list, since the old
        // reference would then be stale.
        grid = main.findViewById(R.id.recycle_view);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Titles come from the adapter's items rather than the row views, so the rows need not be
        // laid out.
        for (RequestParams site : ((VideoSitesAdapter) grid.getAdapter()).getItems()) {
            names.add(site.getTitle());
        }
        return names;
    }

    private View cell(int position) {
        // A RecyclerView creates view holders only during layout, so without this
        // findViewHolderForAdapterPosition would return null.
        layout(grid);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(View v) {
        // A fixed 1080 by 1920 pixel size, the same size as the bitmap the divider test draws
        // into.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private Dialog add(String name, String url) {
        // The floating button opens the add dialog, which is returned so that tests can read its
        // error title.
        main.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_url_title)).setText(name);
        ((TextView) dialog.findViewById(R.id.edit_url)).setText(url);
        dialog.findViewById(R.id.btn_add).performClick();
        return dialog;
    }

    private void install(String pkg, String action, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Share targets are matched by the text/plain type, and rate targets by a URI scheme
            // such as https or market.
            if (scheme == null) {
                filter.addDataType("text/plain");
            } else {
                filter.addDataScheme(scheme);
            }
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            // addDataType declares a checked exception for a bad MIME type, so it is turned into a
            // test failure here.
            throw new AssertionError(e);
        }
    }

    @Test
    public void gridListsDefaultSitesAndTapOpensOne() {
        List<String> titles = new ArrayList<>();
        for (VideoSource source : VideoSourceUtil.DEFAULT_SOURCES) {
            titles.add(source.getTitle());
        }
        // Order matters: the grid must list the default sites in the same order as
        // DEFAULT_SOURCES.
        assertEquals(titles, names());

        cell(1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen must be opened on the site's domain authority, here for the second
        // default source.
        assertEquals(VideoSourceUtil.DEFAULT_SOURCES[1].getDomainAuthority(), started.getStringExtra("url"));
    }

    @Test
    public void recreatedGridListsEachSiteOnce() {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment sites = fm.getFragments().get(0);
        // Detaching and attaching again destroys and recreates the fragment's view, and the site
        // count must still equal the defaults afterwards.
        fm.beginTransaction().detach(sites).commitNow();
        fm.beginTransaction().attach(sites).commitNow();
        grid = main.findViewById(R.id.recycle_view);
        assertEquals(VideoSourceUtil.DEFAULT_SOURCES.length, names().size());
    }

    @Test
    public void listDividerIsDrawnBelowEachRow() {
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.addItemDecoration(new OrientedDividerDecoration(main, LinearLayoutManager.VERTICAL));
        list.setAdapter(grid.getAdapter());
        layout(list);
        List<Float> tops = new ArrayList<>();
        // A canvas that records only the top of each rectangle drawn, so the decoration can be
        // checked without reading pixels.
        list.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                tops.add(rect.top);
            }
        });
        assertEquals(list.getChildCount(), tops.size());
        // There must be one rectangle per row, the first starting exactly at the bottom edge of
        // the first row.
        assertEquals((float) list.getChildAt(0).getBottom(), tops.get(0), 0f);
    }

    @Test
    public void addedSiteSurvivesRestart() {
        add("My clips", "clips.example.org");
        assertTrue(names().contains("My clips"));
        // A new activity stands in for a restart, so the added site must have been stored, not
        // only kept in the adapter.
        open();
        assertTrue(names().contains("My clips"));
    }

    @Test
    public void emptyNameOrBadUrlShowsError() {
        // An empty name gives the tip2 message, and a bare word as the URL gives the other tip. In
        // both cases the dialog stays open and nothing is added.
        Dialog dialog = add("", "clips.example.org");
        TextView title = dialog.findViewById(R.id.dialog_title);
        assertEquals(main.getString(R.string.popu_add_title_tip2), title.getText().toString());
        ((TextView) dialog.findViewById(R.id.edit_url_title)).setText("My clips");
        ((TextView) dialog.findViewById(R.id.edit_url)).setText("clips");
        dialog.findViewById(R.id.btn_add).performClick();
        assertEquals(main.getString(R.string.popu_add_title_tip), title.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(names().contains("My clips"));
    }

    @Test
    public void longPressDeleteRemovesSite() {
        String first = names().get(0);
        // The long press is followed by a tap on the same row, and that tap brings up the dialog
        // with the delete button.
        cell(0).performLongClick();
        cell(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        assertFalse(names().contains(first));
        // Exactly one site is removed, leaving one fewer than the defaults.
        assertEquals(VideoSourceUtil.DEFAULT_SOURCES.length - 1, names().size());
    }

    @Test
    public void settingOpensSettings() {
        main.findViewById(R.id.setting).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareListsAppsTakingText() {
        // A fake chat app that accepts text/plain sends, expected first among the share targets.
        install("com.example.chat", Intent.ACTION_SEND, null);
        main.findViewById(R.id.share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The pager's pages are filled by posted work, so the looper is idled before the first
        // page is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = popup.getContentView().findViewById(R.id.view_pager);
        GridView page = (GridView) pager.getChildAt(0);
        // this app's own search takes shared text too
        ShareAppAdapter apps = (ShareAppAdapter) page.getAdapter();
        assertEquals(2, apps.getCount());
        assertEquals("com.example.chat", apps.getItemAt(0).resolveInfo.activityInfo.packageName);
    }

    @Test
    public void rateOpensStoreElseBrowser() {
        // With only a browser handling https, rating opens the store's web page for this package.
        install("com.example.browser", Intent.ACTION_VIEW, "https");
        main.findViewById(R.id.rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());

        // Once a store app handling the market scheme exists, rating opens the market URI pinned
        // to that package instead.
        install("com.android.vending", Intent.ACTION_VIEW, "market");
        main.findViewById(R.id.rate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void navigationIconStillClicksAfterNullListener() {
        ClickToolbar toolbar = main.findViewById(R.id.toolbar);
        List<View> clicked = new ArrayList<>();
        // Clearing the listener first must not stop a later listener from receiving the navigation
        // click.
        toolbar.setNavigationOnClickListener(null);
        toolbar.setNavigationOnClickListener(clicked::add);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicking every ImageButton child of the toolbar must produce exactly one call to the
            // listener.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(1, clicked.size());
    }

    @Test
    public void doubleBackWithinWindowExits() {
        main.findViewById(R.id.frame_layout).performClick();
        main.onBackPressed();
        // The first back press alone must not finish the activity; a second press straight after
        // must.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
