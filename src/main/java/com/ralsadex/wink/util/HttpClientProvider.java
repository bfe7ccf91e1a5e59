package com.ralsadex.wink.util;

import com.squareup.okhttp.OkHttpClient;

/**
 * Both methods return the same shared client from HttpClientManager; neither builds a new one.
 */
public class HttpClientProvider {

    public static OkHttpClient getInstance() {
        return HttpClientManager.getInstance();
    }

    public static OkHttpClient getClient() {
        return HttpClientManager.getInstance();
    }
}
