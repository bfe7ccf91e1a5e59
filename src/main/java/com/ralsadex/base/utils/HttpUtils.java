/*
 * Static pass-throughs with no state of their own: each call asks HttpClientManager again, so
 * callers always get its current client and agent.
 */
package com.ralsadex.base.utils;

import com.ralsadex.wink.util.HttpClientManager;
import com.squareup.okhttp.OkHttpClient;

/**
 * The shared HTTP client and user agent, held by HttpClientManager.
 */
public class HttpUtils {

    public static OkHttpClient getClient() {
        return HttpClientManager.getInstance();
    }

    public static String getUserAgent() {
        return HttpClientManager.getUserAgent();
    }
}
