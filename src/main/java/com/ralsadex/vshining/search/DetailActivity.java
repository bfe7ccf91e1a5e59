/*
 * Hosts an in-app browser page for the URL passed in its intent, with a top bar showing the
 * current address, a home button, and a download button with a count badge. onCreate binds views,
 * asks for storage write permission, builds the VideoBrowserHelper and wires its listener before
 * loading the URL, so each step relies on the ones before it. The badge is seeded from
 * DownloadCounter and then kept current through NotificationCenter updates on the
 * "DownloadCountHelper" topic. Tapping the address text reopens search with that text, and
 * entering or leaving fullscreen hides or shows the app bar.
 */
package com.ralsadex.vshining.search;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.activity.BaseActivity;
import com.ralsadex.vshining.main.DownloadCounter;
import com.ralsadex.vshining.manager.DownloadActivity;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;

import gotube.video.downloader.lite.R;

public class DetailActivity extends BaseActivity {
  private AppBarLayout appBar;
  private FrameLayout homeButton;
  private TextView searchText;
  private FrameLayout downloadButton;
  private TextView downloadCountText;
  private ProgressBar progressBar;
  private VideoBrowserHelper browser;
  /**
   * Ignores every topic except "DownloadCountHelper"; it is registered in handleIntent and
   * unregistered in onDestroy.
   */
  private com.briteria.framework.notification.NotificationListener<Integer> downloadCountListener = new com.briteria.framework.notification.NotificationListener<Integer>() {
    private boolean isDownloadCountTopic(String topic) {
      return TextUtils.equals("DownloadCountHelper", topic);
    }

    @Override
    public void onNotify(String topic, Integer count) {
      if (isDownloadCountTopic(topic)) {
        updateDownloadCount(count);
      }
    }
  };

  /**
   * The URL travels as the "url" extra that handleIntent reads back.
   */
  public static void start(Context context, String url) {
    Intent intent = new Intent(context, DetailActivity.class);
    intent.putExtra("url", url);
    context.startActivity(intent);
  }

  /**
   * A count of 3 shows "3"; a count of 0 hides the badge entirely.
   */
  private void updateDownloadCount(Integer count) {
    downloadCountText.setText(String.valueOf(count));
    downloadCountText.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
  }

  private void loadUrl(String url) {
    browser.loadUrl(url);
  }

  /**
   * If write access is already granted, nothing happens. If the system says a rationale should be
   * shown, the activity closes at once; otherwise a request with code 1000 is sent and answered in
   * onRequestPermissionsResult.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestStoragePermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        AppLogger.error("DetailActivity", "shouldShowRequestPermissionRationale success!");
        finish();
      } else {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
      }
    }
  }

  private void initBrowser() {
    browser = new VideoBrowserHelper(this, R.layout.video_browser);
  }

  private void bindViews() {
    searchText = (TextView) findViewById(R.id.detail_search);
    appBar = (AppBarLayout) findViewById(R.id.detailTitleLayout);
    homeButton = (FrameLayout) findViewById(R.id.detail_home);
    downloadButton = (FrameLayout) findViewById(R.id.detail_download);
    downloadCountText = (TextView) findViewById(R.id.download_count);
    progressBar = (ProgressBar) findViewById(R.id.progress);
  }

  private void setListeners() {
    browser.setListener(browserListener);
    browser.setProgressBar(progressBar);

    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    searchText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String keyword = searchText.getText().toString();
        SearchNavigator.startAutoSearch(DetailActivity.this, keyword, false);
      }
    });
    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(new Intent(DetailActivity.this, DownloadActivity.class));
      }
    });
  }

  /**
   * onBack mirrors onBackPressed but first stops stream loading, and the address bar follows every
   * URL change the browser reports.
   */
  VideoBrowserHelper.VideoBrowserListener browserListener = new VideoBrowserHelper.VideoBrowserListener() {
    @Override
    public void onBack() {
      browser.stopStreamLoading();
      if (!browser.handleBack()) {
        browser.clearHistoryAndCache();
        finish();
      }
    }

    @Override
    public void onUrlChanged(String url) {
      searchText.setText(url);
    }

    @Override
    public void onShare(String keyword, String url) {
      browser.stopStreamLoading();
      SearchNavigator.startSearchWithUrl(DetailActivity.this, keyword, url, true);
    }

    @Override
    public void onFullscreenExit() {
      appBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFullscreenEnter() {
      appBar.setVisibility(View.GONE);
    }
  };

  /**
   * With a null or empty URL nothing is loaded, the badge is not seeded and the count listener is
   * never registered.
   */
  private void handleIntent() {
    String url = getIntent().getStringExtra("url");
    if (!TextUtils.isEmpty(url)) {
      updateDownloadCount(DownloadCounter.getInstance().getCount());
      searchText.setText(url);
      NotificationCenter.getInstance().register("DownloadCountHelper", downloadCountListener);
      loadUrl(url);
    }
  }

  /**
   * While the browser is fullscreen, back is swallowed. Otherwise, when handleBack reports false,
   * history and cache are cleared and the activity closes.
   */
  @Override
  public void onBackPressed() {
    if (browser.isFullscreen()) {
      return;
    }
    if (!browser.handleBack()) {
      browser.clearHistoryAndCache();
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    // Views must be bound and the browser created before setListeners, and listeners must be set
    // before handleIntent loads the page.
    bindViews();
    requestStoragePermission();
    initBrowser();
    setListeners();
    handleIntent();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    AppLogger.info("baseActivity", "requestCode: %d", requestCode);
    switch (requestCode) {
      case 1000:
        // Only an explicit denial of the first permission closes the activity; an empty result
        // array leaves it open.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          finish();
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // Balances the registration made in handleIntent, then releases the browser.
    NotificationCenter.getInstance().unregister("DownloadCountHelper", downloadCountListener);
    browser.destroy();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Browser pause and resume follow the activity lifecycle.
    super.onPause();
    browser.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    browser.onResume();
  }
}
