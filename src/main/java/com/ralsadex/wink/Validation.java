package com.ralsadex.wink;

public class Validation {

    /**
     * Zero and negatives fail; 1 is the smallest accepted value.
     */
    public static boolean isPositive(final int number) {
        return number >= 1;
    }
}
