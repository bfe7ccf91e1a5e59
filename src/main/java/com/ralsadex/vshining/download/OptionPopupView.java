/*
 * A vertical list view for choosing one download option. Each button carries its position under
 * position_tag. The check listener records the newly chosen index, enables confirmView on the
 * first choice, and forwards the index to optionListener. Both fields must be assigned before any
 * button can be checked.
 */
package com.ralsadex.vshining.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import gotube.video.downloader.lite.R;

public class OptionPopupView extends LinearLayout {

    private static int defaultIndex = 0;
    View confirmView;

    DownloadOptionsAdapter optionListener;

    /**
     * -1 means nothing has been chosen yet; leaving it on the first choice is what enables
     * confirmView.
     */
    int selectedIndex = -1;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag must be an Integer; a missing tag or another type fails when it is unboxed.
            int index = (int) buttonView.getTag(R.id.position_tag);
            // Unchecking and re-checking the current index are ignored. For example, from -1,
            // checking the button tagged 2 enables confirm and sets the index to 2; checking 2
            // again does nothing.
            if (isChecked && selectedIndex != index) {
                if (selectedIndex == -1) {
                    confirmView.setEnabled(true);
                }
                selectedIndex = index;
                optionListener.setSelected(index);
            }
        }
    };

    public OptionPopupView(Context context) {
        super(context);
        // Every constructor forces vertical orientation, whatever the XML says.
        setOrientation(LinearLayout.VERTICAL);
    }

    public OptionPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public OptionPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OptionPopupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

}
