/*
 * Quality levels in enum order, with a width-only mapping: below 480 gives small, below 720
 * medium, below 1080 hd720, and 1080 or more hd1080.
 */
package com.ralsadex.vshining.video;

public enum VideoQuality {
    auto, small, medium, hd720, hd1080;

    public static VideoQuality preferQualityForScreen(int width, int height) {
        // use width to calculate only
        VideoQuality preferred;
        if (width < 480) {
            preferred = small;
        } else if (width < 720) {
            preferred = medium;
        } else if (width < 1080) {
            preferred = hd720;
        } else {
            preferred = hd1080;
        }
        return preferred;
    }
}
