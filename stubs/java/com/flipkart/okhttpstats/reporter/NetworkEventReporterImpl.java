// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats.reporter;

import com.flipkart.okhttpstats.handler.PersistentStatsHandler;
import com.flipkart.okhttpstats.model.RequestStats;

public class NetworkEventReporterImpl {
    private final PersistentStatsHandler handler;

    public NetworkEventReporterImpl(PersistentStatsHandler handler) {
        this.handler = handler;
    }

    public void responseReceived(RequestStats stats) {
        handler.onResponseReceived(stats);
    }

    public void httpExchangeError(RequestStats stats, Exception e) {
        handler.onHttpExchangeError(stats, e);
    }
}
