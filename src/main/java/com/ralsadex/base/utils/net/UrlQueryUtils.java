package com.ralsadex.base.utils.net;

import com.briteria.framework.network.http.QueryParam;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UrlQueryUtils {

    public static List<QueryParam> parseQuery(URL url, String charset) {
        return QueryStringUtils.parseUrlQuery(url, charset);
    }

    public static Collection<String> getNames(List<QueryParam> params) {
        return QueryStringUtils.getNames(params);
    }

    public static Map<String, String> toMap(List<QueryParam> params) {
        return QueryStringUtils.toMap(params);
    }
}
