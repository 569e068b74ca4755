package com.lorroza.android.squarespaceapi;

/**
 * Paging options for item lists. A null sort or start leaves that parameter out of the request.
 */
public class RangePager {

    public interface Sort {
        String getName();
    }

    public int limit;
    public Sort sort;
    public boolean ascending;
    public boolean forward;
    public Long start;
}
