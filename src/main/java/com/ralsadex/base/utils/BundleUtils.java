/*
 * Converts a JSON object into an Android Bundle and recurses into nested objects.
 */
package com.ralsadex.base.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class BundleUtils {

    /**
     * The object as a Bundle, keeping the value types; nested objects become nested Bundles.
     */
    public static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // E.g. {"a":1,"b":2.5,"c":[1],"d":null} gives int a, double b, string c holding "[1]",
            // and no entry for d: arrays and other types become their text, and JSON nulls are
            // left out.
            if (value instanceof JSONObject)
                bundle.putBundle(key, toBundle((JSONObject) value));
            else if (value instanceof Boolean)
                bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                bundle.putInt(key, (Integer) value);
            else if (value instanceof Long)
                bundle.putLong(key, (Long) value);
            else if (value instanceof Double)
                bundle.putDouble(key, (Double) value);
            else if (value != JSONObject.NULL)
                bundle.putString(key, value.toString());
        }
        return bundle;
    }
}
