/*
 * Wraps a subclass's content under a shared toolbar layout with the up button enabled. onCreate
 * inflates the toolbar layout and then chooses the content. A view from getCustomContentView is
 * added into a wrapper inflated from the content stub. Otherwise the layout from
 * getContentLayoutId is inflated into that stub, and when neither is given, the window's decor
 * view is used. The chosen view goes to initContent, and setupNavigation must be called after
 * onCreate so that the toolbar exists.
 */
package com.ralsadex.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import gotube.video.downloader.lite.R;

public abstract class ToolbarActivity extends BaseActivity {

    private Toolbar toolbar;

    protected View getCustomContentView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs BaseActivity's title removal and setupViews before this layout is
        // set, so setupViews cannot yet find the toolbar layout's views.
        super.onCreate(savedInstanceState);
        View contentView = null;

        setContentView(R.layout.activity_toolbar_new);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just been given the
        // toolbar.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        contentView = getCustomContentView();
        if (contentView == null) {
            // A layout id of 0 or less selects the decor-view fallback and leaves the stub
            // uninflated.
            if (getContentLayoutId() > 0) {
                ViewStub stub = (ViewStub) findViewById(R.id.content_stub);
                stub.setLayoutResource(getContentLayoutId());
                contentView = stub.inflate();
            } else {
                contentView = getWindow().getDecorView();
            }
        } else {
            ViewStub stub = (ViewStub) findViewById(R.id.content_stub);
            // The inflated wrapper is cast to LinearLayout, so view_empty_content's root must be a
            // LinearLayout or the cast throws ClassCastException.
            stub.setLayoutResource(R.layout.view_empty_content);
            ((LinearLayout) stub.inflate()).addView(contentView);
        }
        initContent(savedInstanceState, contentView);
    }

    public void setupNavigation() {
        if (toolbar != null) {
            TypedValue outValue = new TypedValue();
            // Two steps: the theme attribute resolves to a style resource, and that style is then
            // read for its own homeAsUpIndicator drawable id.
            this.getTheme().resolveAttribute(android.R.attr.homeAsUpIndicator,
                    outValue, true);
            final int[] attrs = { android.R.attr.homeAsUpIndicator };
            TypedArray typedArray = obtainStyledAttributes(outValue.resourceId,
                    attrs);
            // This is -1 when the resolved style has no indicator resource; the default arrow stays.
            int resource = typedArray.getResourceId(0, -1);
            if (resource > 0) {
                getSupportActionBar().setHomeAsUpIndicator(resource);
            }
            typedArray.recycle();
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the toolbar navigation icon behaves like the back key.
                    onBackPressed();
                }
            });
        }
    }

    protected abstract void initContent(Bundle savedInstanceState,
            View contentView);

    protected abstract int getContentLayoutId();
}
