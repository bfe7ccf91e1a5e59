/*
 * Plays a local file, given by the "path" extra, full screen in landscape in a VideoView with a
 * MediaController. onCreate sets window flags, reads the path and title, then setupPlayer wires
 * the listeners and sets the URI, and onPrepared starts playback only when wasPlaying is set.
 * onPause stores the position and play state in lastPosition and wasPlaying, onResume seeks back,
 * and the same pair is carried through the saved-instance bundle when the activity is recreated. A
 * playback error shows a toast and hands the intent's data and type to
 * MediaUtil.openWithSystemApp. Each touch restarts a three-second timer that hides the action bar,
 * the controls view and the media controller.
 */
package com.ralsadex.vshining.play;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralsadex.activity.BaseActivity;
import com.ralsadex.base.toast.ImmersiveHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

import java.io.File;

public class VideoPlayer extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "VideoPlayer";
    private static final String KEY_PLAY_POSITION = "last_play_position";
    private static final String KEY_PLAY_STATE = "last_play_state";
    private Uri videoUri;
    private View controlsView;
    private VideoView videoView;
    private boolean controlsVisible;

    /**
     * A {@link Runnable} that does nothing.
     */
    private final Runnable noOpRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
        }
    };

    /**
     * Created with the activity on the main thread, so the posted tasks run on the UI thread and
     * can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the action bar and the controls view; hideControls cancels this task if it is still
     * pending.
     */
    private final Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            // Show the action bar
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    @Override
    public void onClick(View v) {

    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Delay the hiding tasks
            scheduleHideControls(3000);
            return false;
        }
    };

    /**
     * -1 means there is no position to restore; onResume seeks only for values of 0 or more.
     */
    int lastPosition = -1;
    /**
     * Read in onPrepared to decide whether playback starts on its own after preparation.
     */
    boolean wasPlaying = false;
    VisibilityMediaController mediaController;

    @Override
    protected void onCreate(final Bundle savedBundle) {
        super.onCreate(savedBundle);
        // landscape, full screen player
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // full screen, keep the screen on, low profile system bars
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().setAttributes(lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // System UI flags like low profile are applied through the decor view on Ice Cream
            // Sandwich and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        setContentView(R.layout.activity_video_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        String path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            // There is nothing to play without a path, so the activity fails at once;
            // MediaUtil.playDownload always sets this extra.
            throw new IllegalStateException("no path to play");
        }
        videoUri = Uri.fromFile(new File(path));

        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        videoView = (VideoView) findViewById(R.id.videoView);

        TextView videoTitle = (TextView) findViewById(R.id.video_title_text);
        if (videoTitle != null) {
            videoTitle.setText(getIntent().getStringExtra("title"));
        }
        View backView = findViewById(R.id.back_btn);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopAndFinish();
                }
            });
        }
        ImmersiveHelper.enableImmersive(getWindow());
        // Set so that the first onPrepared starts playback without a tap.
        wasPlaying = true;
        setupPlayer(videoUri);
    }

    private void setupPlayer(Uri uri) {
        mediaController = new VisibilityMediaController(this); // initializing the media controller
        mediaController.setAnchorView(videoView); // & anchoring it to the VideoView

        // handling media controller visibility states
        mediaController.setOnVisibilityChangedListener(new VisibilityMediaController.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(View anchor, boolean visible) {
                // Keeps the title and back controls in step with the media controller's own
                // visibility.
                controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

        videoView.setMediaController(mediaController);

        videoView.requestFocus();
        videoView.setOnTouchListener(touchListener);

        if (mediaController.isShowing()) {
            controlsView.setVisibility(View.VISIBLE);
        } else {
            controlsView.setVisibility(View.GONE);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AppLogger.error(TAG, "onPrepared");
                if (wasPlaying) {
                    videoView.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                AppLogger.error(TAG, "onError what=%d, extra=%d", what, extra);
                String error = getResources().getString(R.string.toast_video_play_error, what);
                ToastHelper.showToastText(VideoPlayer.this, error, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openWithExternalApp();
                    }
                });
                // Returning false leaves VideoView to carry on with its own error handling after
                // the toast and the hand-off.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AppLogger.error(TAG, "onCompletion");
                // Rewinds to 1 ms at the end, so the view rests near the first frame instead of
                // the last.
                videoView.seekTo(1);
            }
        });

        videoView.setVideoURI(uri);
    }

    private void scheduleHideControls(final int ms) {
        // Removing the pending task first keeps at most one hide queued, so every touch pushes the
        // deadline back by the full delay.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, ms);
    }

    private void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void stopAndFinish() {
        stopPlayback();
        finish();
    }

    private void openWithExternalApp() {
        Intent intent = getIntent();
        if (intent != null) {
            String mimeType = intent.getType();
            // The data and type are the file URI and MIME type that MediaUtil.playDownload put on
            // the launching intent.
            MediaUtil.openWithSystemApp(this, intent.getData(), mimeType);
        }
    }

    private void hideControls() {
        // Hide UI first
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ImmersiveHelper.enableImmersive(getWindow());
        controlsView.setVisibility(View.GONE);
        // hide also fires the visibility listener, which sets controlsView to GONE as well.
        mediaController.hide();
        controlsVisible = false;

        // Cancel a pending show and post the no-op task
        handler.removeCallbacks(showControlsTask);
        handler.post(noOpRunnable);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int keyCode = e.getKeyCode();
        boolean handled;
        // Back is caught here before onBackPressed, for every back key event, stopping playback
        // and then finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopAndFinish();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(e);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // videoView is null-checked in stopPlayback in case onCreate failed before finding it.
        stopPlayback();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lastPosition >= 0) {
            // Seeks once and resets to -1, so a later resume seeks again only if onPause stored a
            // new position.
            videoView.seekTo(lastPosition);
            lastPosition = -1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlaying = true;
        } else {
            wasPlaying = false;
        }
        // Taken after pausing, so resuming continues from where the video stopped.
        lastPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_PLAY_POSITION, lastPosition);
        outState.putBoolean(KEY_PLAY_STATE, wasPlaying);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 if the key is absent, so a missing value restarts from the beginning;
        // onRestoreInstanceState runs before onResume, which then seeks to it.
        lastPosition = savedInstanceState.getInt(KEY_PLAY_POSITION);
        wasPlaying = savedInstanceState.getBoolean(KEY_PLAY_STATE);
    }
}
