/*
 * Builds request query parameters as name-value pairs, turning each value into text.
 */
package com.lorroza.android.squarespaceapi;

import java.util.ArrayList;
import java.util.List;

public class RequestUtils {

    private RequestUtils() {
    }

    /**
     * Always adds limit, orderDirection and pageAction, and adds orderBy and start only when they
     * are set. For example, limit 20, ascending and forward with no sort or start give limit=20,
     * orderDirection=1, pageAction=2.
     */
    public static List<NameValuePair> newPageParams(RangePager pager) {
        List<NameValuePair> params = new ArrayList<>();

        params.add(newParam("limit", pager.limit));
        if (pager.sort != null) {
            params.add(newParam("orderBy", pager.sort.getName()));
        }

        params.add(newParam("orderDirection", pager.ascending ? "1" : "2"));
        params.add(newParam("pageAction", pager.forward ? "2" : "1"));

        if (pager.start != null) {
            params.add(newParam("start", pager.start));
        }

        return params;

    }

    public static List<NameValuePair> newParams(String name, Object value) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(newParam(name, value));
        return params;
    }

    /**
     * A null value stays null instead of becoming the text null.
     */
    public static NameValuePair newParam(String name, Object value) {
        return new NameValuePair(name, value == null ? null : String.valueOf(value));
    }
}
