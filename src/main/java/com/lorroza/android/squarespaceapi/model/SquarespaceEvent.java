/*
 * Holds one tracking event: when it happened, its value string and optional JSON data, all fixed
 * at construction.
 */
package com.lorroza.android.squarespaceapi.model;

import java.util.Date;

import org.json.JSONObject;

public class SquarespaceEvent {

  public final Date time;
  public final String value;

  /** Can be null */
  public final JSONObject data;

  public SquarespaceEvent(Date time, String value) {
    this(time, value, null);
  }

  public SquarespaceEvent(Date time, String value, JSONObject data) {
    this.time = time;
    this.value = value;
    this.data = data;
  }
}
