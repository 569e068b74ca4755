/*
 * Mutable record of one HTTP request's timing, URL, status, method, host, byte sizes and response
 * body, keyed by a fixed id.
 */
package com.flipkart.okhttpstats.model;

import java.net.URL;

import okhttp3.ResponseBody;

public class RequestStats {
  public long startTime;
  public long endTime;
  public URL url;
  public final int id;
  public int statusCode;
  public String methodType;
  public String hostName;
  public long requestSize;
  public long responseSize;
  public ResponseBody responseBody;

  public RequestStats(int id) {
    this.id = id;
  }
}
