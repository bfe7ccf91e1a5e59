/*
 * Splits a raw query on '&' and '=' before decoding each part, so encoded separators such as %26
 * stay inside a name or value. getNames and toMap then flatten the resulting pair list.
 */
package com.ralsadex.base.utils.net;

import com.briteria.framework.network.http.QueryParam;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Parses query strings ("a=1&b=2") into decoded name/value pairs.
 */
public class QueryStringUtils {

    /**
     * The pairs of query, in order; empty for an empty or null query. A bare name has a null value.
     */
    public static List<QueryParam> parseQuery(String query, String charset) {
        List<QueryParam> params = new ArrayList<QueryParam>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            // Skips empty pairs, e.g. "a=1&&b=2" gives two pairs.
            if (pair.isEmpty())
                continue;
            // Only the first '=' splits, so "a=b=c" gives name a and value "b=c"; "a=" gives an
            // empty value, not null.
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? null : decode(pair.substring(eq + 1), charset);
            params.add(new QueryParam(decode(name, charset), value));
        }
        return params;
    }

    public static List<QueryParam> parseUrlQuery(URL url, String charset) {
        return parseQuery(url.getQuery(), charset);
    }

    public static Collection<String> getNames(List<QueryParam> params) {
        Collection<String> names = new LinkedHashSet<String>();
        for (QueryParam p : params)
            names.add(p.getName());
        return names;
    }

    public static Map<String, String> toMap(List<QueryParam> params) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (QueryParam p : params)
            map.put(p.getName(), p.getValue());
        return map;
    }

    static String decode(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset becomes an unchecked error; URLDecoder also throws
            // IllegalArgumentException on a bad % escape, and turns '+' into a space.
            throw new IllegalArgumentException(e);
        }
    }
}
