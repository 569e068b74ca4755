// Stand-in for the unserved com.flipkart.okhttpstats library: only the members the app calls.
package com.flipkart.okhttpstats;

import com.flipkart.okhttpstats.interpreter.NetworkInterpreter;
import com.flipkart.okhttpstats.model.RequestStats;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Measures each exchange and hands the stats to the interpreter. */
public class NetworkInterceptor implements Interceptor {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final boolean enabled;
    private final NetworkInterpreter interpreter;

    private NetworkInterceptor(Builder builder) {
        enabled = builder.enabled;
        interpreter = builder.interpreter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!enabled || interpreter == null) {
            return chain.proceed(request);
        }
        RequestStats stats = new RequestStats(IDS.incrementAndGet());
        stats.url = request.url().url();
        stats.hostName = request.url().host();
        stats.methodType = request.method();
        stats.requestSize = request.body() == null ? 0 : request.body().contentLength();
        stats.startTime = System.currentTimeMillis();
        try {
            Response response = chain.proceed(request);
            stats.endTime = System.currentTimeMillis();
            stats.statusCode = response.code();
            stats.responseSize = response.body() == null ? 0 : response.body().contentLength();
            interpreter.interpretResponse(stats);
            return response;
        } catch (IOException e) {
            stats.endTime = System.currentTimeMillis();
            interpreter.interpretError(stats, e);
            throw e;
        }
    }

    public static class Builder {
        private boolean enabled = true;
        private NetworkInterpreter interpreter;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setNetworkInterpreter(NetworkInterpreter interpreter) {
            this.interpreter = interpreter;
            return this;
        }

        public NetworkInterceptor build() {
            return new NetworkInterceptor(this);
        }
    }
}
