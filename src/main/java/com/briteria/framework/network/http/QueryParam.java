/*
 * Holds one name/value pair of a query string, fixed at construction; nothing is encoded or
 * checked.
 */
package com.briteria.framework.network.http;

/**
 * One name/value pair of a query string; the value is null for a bare name.
 */
public class QueryParam {

    private final String name;
    private final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
