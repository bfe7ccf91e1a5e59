/*
 * Offers int, string and boolean preference access in this package by calling the static methods
 * of the same name in the util store, so both classes read and write one set of values. It adds no
 * behaviour of its own and has no string getter.
 */
package com.briteria.framework.prefs;

import android.content.Context;

/**
 * The same store as com.briteria.framework.util.PreferenceStore, to which it hands on.
 */
public class PreferenceStore {

    public static int getInt(Context context, String key, int def) {
        // Defaults and missing keys behave exactly as they do in the util store.
        return com.briteria.framework.util.PreferenceStore.getInt(context, key, def);
    }

    public static void putInt(Context context, String key, int value) {
        com.briteria.framework.util.PreferenceStore.putInt(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        com.briteria.framework.util.PreferenceStore.putString(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return com.briteria.framework.util.PreferenceStore.getBoolean(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        com.briteria.framework.util.PreferenceStore.putBoolean(context, key, value);
    }
}
