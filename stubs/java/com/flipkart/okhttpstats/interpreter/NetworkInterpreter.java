// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats.interpreter;

import com.flipkart.okhttpstats.model.RequestStats;

public interface NetworkInterpreter {
    void interpretResponse(RequestStats stats);

    void interpretError(RequestStats stats, Exception e);
}
