/*
 * When the messaging token is refreshed, this service reads the new token, subscribes the device
 * to a fixed set of topics, and then stores the token in preferences under FCM_TOKEN. The topics
 * are global, channel_ plus the CHANNEL manifest meta value, version_ plus the version code, lang_
 * plus the locale language, and country_ plus a country code. The country code is looked up from
 * the SIM operator's first three digits in the mcc.json asset table. If that gives nothing, the
 * locale's country is used instead.
 */
package com.ralsadex.vshining.fcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralsadex.base.utils.AssetUtils;
import com.ralsadex.base.utils.SimUtils;
import com.ralsadex.base.utils.VersionUtils;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.util.PreferenceStore;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Each refresh overwrites the stored token, so only the latest one is kept.
     */
    private void saveToken(String token) {
        PreferenceStore.putString(getApplicationContext(), "FCM_TOKEN", token);
    }

    private void subscribeTopics(){
        Context context = getApplicationContext();
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        // All users
        firebase.subscribeToTopic("global");
        // Channel
        String channel = VersionUtils.getMetaValue(context, "CHANNEL");
        // If the CHANNEL meta value is missing, the channel topic is skipped; the other topics are
        // still subscribed.
        if (!TextUtils.isEmpty(channel)) {
            firebase.subscribeToTopic("channel_" + channel);
        }
        // Version code
        firebase.subscribeToTopic("version_" + VersionUtils.getVersionCode(context));
        // System language codes of user
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!TextUtils.isEmpty(language)) {
            firebase.subscribeToTopic("lang_" + language);
        }
        // Country from the SIM operator's MCC, else from the locale
        String netwrokOperator = SimUtils.getSimOperator(context);
        // The whole asset is read and parsed on every call, and the result is null when the table
        // could not be built.
        SparseArray<String> mcc = loadMccCountries();
        String countryCode = locale.getCountry();
        if (!TextUtils.isEmpty(netwrokOperator)) {
            if (mcc != null) {
                // The first three characters of the operator string are the MCC, e.g. "46001"
                // gives key 460. If the table has no entry for that key, countryCode keeps the
                // locale's value.
                String val = mcc.get(Integer.parseInt(netwrokOperator.substring(0, 3)));
                if (!TextUtils.isEmpty(val)) {
                    countryCode = val;
                }
            }
        }
        if (!TextUtils.isEmpty(countryCode)) {
            firebase.subscribeToTopic("country_" + countryCode);
        }
    }
    /**
     * Builds a map from the asset's JSON array, where each element has an int "mcc" and a string
     * "cc". It returns null for an empty asset, an empty array, or a read or parse error, and a
     * repeated mcc keeps the last row's cc.
     */
    private SparseArray<String> loadMccCountries() {
        SparseArray<String> sparseArray = null;
        try {
            String mcc = AssetUtils.readAsset(this,"mcc.json", "utf-8");
            if (!TextUtils.isEmpty(mcc)) {
                JSONArray arrayObj = new JSONArray(mcc);
                int size = arrayObj.length();
                if (size != 0) {
                    sparseArray = new SparseArray<>();
                    for (int i=0; i<size; i++) {
                        JSONObject row = arrayObj.getJSONObject(i);
                        sparseArray.put(row.getInt("mcc"), row.getString("cc"));
                    }
                }
            }
        } catch (JSONException | IOException e) {
            AppLogger.logException(e);
            // Any rows already added are dropped, so callers never get a half-filled table.
            sparseArray = null;
        }

        return sparseArray;
    }

    @Override
    public void onTokenRefresh() {
        // The token is fetched first so it can be logged, but it is saved only after the topic
        // subscriptions have been issued.
        String token = FirebaseInstanceId.getInstance().getToken();
        AppLogger.debug("AppFirebaseInstanceIDService", "Refreshed token: %s", token);
        // Subscribe all user's topics to firebase
        subscribeTopics();
        // Save token to local
        saveToken(token);
    }
}
