/*
 * Asks a version metadata service whether the running app version is blacklisted and, if it is,
 * hands the store URL to a listener. The listener is held weakly so the task never keeps it alive.
 * A failed check, a result that is not blacklisted or a collected listener all end with no
 * callback.
 */
package com.lorroza.android.note.threads;

import android.os.AsyncTask;

import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.squarespaceapi.version.VersionMetadataChecker;

import java.lang.ref.WeakReference;

public class VersionCheckerTask extends AsyncTask<Void, Void, VersionMetadataChecker.VersionResult> {

  public interface Callbacks {
    public void onVersionBlacklisted(String storeUrl);
  }

  private final WeakReference<Callbacks> listener;
  private final String currentAppVersion;
  private final String appName;

  public VersionCheckerTask(Callbacks listener, String currentAppVersion, String appName) {
    this.listener = new WeakReference<Callbacks>(listener);
    this.currentAppVersion = currentAppVersion;
    this.appName = appName;
  }


  @Override
  protected VersionMetadataChecker.VersionResult doInBackground(Void... voids) {
    // Stays null when the check throws, which onPostExecute treats the same as not blacklisted.
    VersionMetadataChecker.VersionResult result = null;
    try {
      VersionMetadataChecker checker = new VersionMetadataChecker(ExternalDepot.get().getVersionMetadataClient());
      result = checker.isBlacklistedVersion(currentAppVersion, appName);
    } catch (Exception e) {
      // do nothing, cosmetic.
    }

    return result;
  }

  @Override
  protected void onPostExecute(VersionMetadataChecker.VersionResult versionResult) {
    if (versionResult != null && versionResult.isBlacklisted) {
      // Null if the listener was garbage collected while the check ran.
      Callbacks callbacks = this.listener.get();
      if (callbacks != null) {
        callbacks.onVersionBlacklisted(versionResult.storeUrl);
      }
    }

  }
}
