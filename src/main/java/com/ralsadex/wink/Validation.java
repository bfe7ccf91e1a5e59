package com.ralsadex.wink;

public class Validation {

    /**
     * Zero and negatives fail; 1 is the smallest accepted value.
     */
    public static boolean isPositive(final int number) {
        return number >= 1;
    }

    /**
     * A task whose mode has the hidden bit (1) set stays out of the download lists.
     */
    public static boolean isHiddenMode(final int mode) {
        return (mode & 1) != 0;
    }
}
