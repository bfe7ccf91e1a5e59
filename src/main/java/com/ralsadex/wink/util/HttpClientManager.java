/*
 * Keeps one shared OkHttpClient, built lazily by a Singleton on the first getInstance call from
 * any thread. userAgent is a separate volatile static holder, null until setUserAgent is called.
 */
package com.ralsadex.wink.util;

import com.squareup.okhttp.OkHttpClient;

/**
 * Holds the one okhttp client of the app; HttpClientProvider and HttpUtils hand on to it. The
 * client takes cookies from the process-wide CookieHandler.
 */
public class HttpClientManager {
    private static final Singleton<OkHttpClient> client = new Singleton<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return new OkHttpClient();
        }
    };
    private static volatile String userAgent;

    public static OkHttpClient getInstance() {
        return client.get();
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }
}
