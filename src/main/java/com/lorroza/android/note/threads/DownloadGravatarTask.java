package com.lorroza.android.note.threads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the gravatar image at the given URL (EmailService.getGravatarUrl, which asks with d=404)
 * and decodes it. A 404, meaning the address has no gravatar, or any failure gives no callback.
 */
public class DownloadGravatarTask extends AsyncTask<Void, Void, Bitmap> {

  public interface Callbacks {
    void onGravatarDownloaded(Bitmap bitmap);
  }

  private final String url;
  private final Callbacks listener;

  public DownloadGravatarTask(String url, Callbacks listener) {
    this.url = url;
    this.listener = listener;
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = connection.getInputStream();
      try {
        return BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    // Not called after cancel(), so the listener is never reached once its screen has stopped.
    if (bitmap != null) {
      listener.onGravatarDownloaded(bitmap);
    }
  }
}
