// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats.interpreter;

import com.flipkart.okhttpstats.model.RequestStats;
import com.flipkart.okhttpstats.reporter.NetworkEventReporterImpl;

public class DefaultInterpreter implements NetworkInterpreter {
    private final NetworkEventReporterImpl reporter;

    public DefaultInterpreter(NetworkEventReporterImpl reporter) {
        this.reporter = reporter;
    }

    @Override
    public void interpretResponse(RequestStats stats) {
        reporter.responseReceived(stats);
    }

    @Override
    public void interpretError(RequestStats stats, Exception e) {
        reporter.httpExchangeError(stats, e);
    }
}
