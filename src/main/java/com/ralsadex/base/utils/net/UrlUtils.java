/*
 * Decodes a URL's whole query at once and splits already decoded text into pairs, so an encoded
 * '&' or '=' does split fields here, unlike in QueryStringUtils.parseQuery.
 */
package com.ralsadex.base.utils.net;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtils {

    public static String getDecodedQuery(URL url, String charset) {
        String query = url.getQuery();
        return query == null ? "" : QueryStringUtils.decode(query, charset);
    }

    /**
     * The pairs of an already decoded query, each split on its first '='.
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // A null query throws here; an empty one gives an empty map.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
        }
        return map;
    }
}
