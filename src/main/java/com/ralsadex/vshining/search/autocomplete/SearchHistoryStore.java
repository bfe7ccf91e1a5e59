/*
 * Keeps the five most recent distinct search queries in memory and mirrors them to the
 * "search_history" SharedPreferences file under "key" as a JSON array of {"name": query} objects.
 * getInstance creates one instance, which loads the saved array once in its constructor.
 * addHistory and clearHistory change the list and write it back, while getHistoryList hands out
 * newest-first copies.
 */
package com.ralsadex.vshining.search.autocomplete;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.briteria.framework.log.AppLogger;

public class SearchHistoryStore {

    private static SearchHistoryStore instance;

    private Context context;

    /**
     * Oldest query first, newest last.
     */
    private ArrayList<String> history = new ArrayList<>();

    private SearchHistoryStore(Context context) {
        this.context = context;
        String json = readHistoryJson();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String name = jsonObject.optString("name");
                // Entries without a name are skipped.
                if (!TextUtils.isEmpty(name)) {
                    history.add(name);
                }
            }
        } catch (JSONException e) {
            // Stored text that isn't a JSON array is logged and leaves whatever was read so far.
            AppLogger.logError(e);
        }
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument.
     */
    public static SearchHistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistoryStore(context);
        }
        return instance;
    }

    public String readHistoryJson() {
        SharedPreferences preferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        return preferences.getString("key", "");
    }

    public void saveHistoryJson(String json) {
        SharedPreferences preferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("key", json);
        editor.apply();
    }

    public List<String> getHistoryList() {
        // A reversed copy, so callers get newest first and can't change the stored list.
        List<String> result = new ArrayList<>(history);
        Collections.reverse(result);
        return result;
    }

    public void addHistory(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Removing an existing copy first moves a repeated query to newest. Example: [a,b,c,d,e]
        // plus "f" drops "a" and gives [b,c,d,e,f]; then adding "c" gives [b,d,e,f,c].
        history.remove(query);
        // Keep at most five entries
        int size = history.size();
        if (size >= 5) {
            history.remove(0);
        }
        history.add(query);
        try {
            JSONArray array = new JSONArray();
            for (String item : history) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", item);
                array.put(jsonObject);
            }
            saveHistoryJson(array.toString());
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
    }

    public void clearHistory() {
        history.clear();
        // Writes an empty value, which the constructor's parse rejects, so the next load starts
        // empty.
        saveHistoryJson("");
    }
}
