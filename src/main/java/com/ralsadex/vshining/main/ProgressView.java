/*
 * Overlays loading and error states on a screen. The constructor inflates a layout with a loading
 * view and stubs for the error and empty views, and showLoading and showError switch between them.
 * The error view is inflated on the first showError, which also applies the stored error text and
 * retry click listener.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import gotube.video.downloader.lite.R;

/**
 * 通用的加载效果view
 */
public class ProgressView extends FrameLayout {
    private FrameLayout rootView;
    private ViewStub errorViewStub;
    private ViewStub emptyViewStub;
    private View loadingView;

    private View emptyView;
    private View errorView;
    private String emptyText;
    private String errorText;
    private OnClickListener errorClickListener;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated without a parent, so its root layout parameters are ignored, and
        // it is then added as this view's child.
        rootView = (FrameLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.layout_progress_view, null);

        if (rootView == null) {
            throw new NullPointerException("the loading view is empty!");
        }

        errorViewStub = (ViewStub) rootView.findViewById(R.id.view_stub_load_error);
        emptyViewStub = (ViewStub) rootView.findViewById(R.id.view_stub_load_empty);
        loadingView = rootView.findViewById(R.id.include_loading);

        addView(rootView);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void showError() {
        loadingView.setVisibility(View.GONE);

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // The listener is attached only when the stub is inflated. setOnErrorClickListener must
        // therefore be called before the first showError, because later calls do not reach the
        // view.
        if (errorView == null) {
            View target = errorViewStub.inflate();

            if (target == null) {
                throw new NullPointerException("the load error view is null");
            }

            errorView = target;
            errorView.findViewById(R.id.fail_view).setOnClickListener(errorClickListener);
        }

        // An empty errorText keeps whatever text the view already shows, including text set by an
        // earlier call.
        if (!TextUtils.isEmpty(errorText)) {
            TextView errorDesc = (TextView) errorView.findViewById(R.id.error_desc);
            errorDesc.setText(errorText);
        }

        errorView.setVisibility(View.VISIBLE);
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setOnErrorClickListener(OnClickListener onErrorClickListener) {
        this.errorClickListener = onErrorClickListener;
    }
}
