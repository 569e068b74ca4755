/*
 * Signs in to Dropbox in two steps. beginAuthentication revokes any token held by the temporary
 * Dropbox service on a background thread, then starts Dropbox's OAuth2 flow and sets
 * authenticationInProgress. A later finishAuthentication reads the token from the Dropbox Auth
 * class, stores it in preferences, then creates and initializes a new Dropbox service and hands it
 * to the listener. logout revokes the service's token in the background and removes its stored
 * records.
 */
package com.lorroza.android.note.ui.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.DropboxService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;

class DropboxAuthenticator implements ServiceAuthenticator.Authenticator {

  private static final Logger LOG = new Logger(DropboxAuthenticator.class.getSimpleName());
  private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
  private final ServiceDepot serviceDepot = ServiceDepot.getInstance();
  /**
   * The temporary service is fetched once at construction, and its API client is used only to
   * revoke an earlier token.
   */
  private DropboxService tempService = ServiceDepot.getInstance().getTempDropboxService();
  private boolean authenticationInProgress = false;

  @Override
  public void beginAuthentication(final Context context) {
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... voids) {
        try {
          if (tempService.getApi() != null) {
            tempService.getApi().auth().tokenRevoke();
          }
        } catch (DbxException ignored) { }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // This runs in onPostExecute, on the main thread, only after the revocation attempt has
        // finished.
        Auth.startOAuth2Authentication(context, context.getString(R.string.dropbox_api_key));
        authenticationInProgress = true;
      }
    }.execute();

  }



  @Override
  public void logout(Context context, final Service service) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          DropboxService dropboxService = (DropboxService) service;
          dropboxService.getApi().auth().tokenRevoke();
        } catch( DbxException e) {
          LOG.error("Error logging out", e);
        }
        // Records are removed even when revocation fails, because that catch only logs.
        PreferenceAccessor.getInstance().removeDropboxRecords(service.getId());
        return null;
      }
    }.execute();
  }

  @Override
  public void finishAuthentication(final Context context, ServiceAuthenticator.Callbacks listener) {

    if (tempService != null) {
      try {
      // Without this flag set by beginAuthentication, a call does nothing, so a flow is finished
      // at most once per start.
      if (authenticationInProgress) {
        // This is null when the flow produced no token, which leads to the error toast below.
        String accessToken = Auth.getOAuth2Token();

        if (accessToken != null) {
          prefs.setDropboxAccessToken(accessToken);
          Service service = serviceDepot.createService(ServiceType.DROPBOX);

          // If initialization fails the user sees a toast, but the listener still receives the
          // created service.
          try {
            service.initialize(context);
          } catch (ServiceInitializationFailedException e) {
            Toast.makeText(context, String.format(context.getString(R.string.service_error_description), service.getServiceType().getTextRepresentation()), Toast.LENGTH_LONG).show();
          }
          if (listener != null) {
            listener.onAuthorizationComplete(service);
          }
        } else {
          Toast.makeText(context, String.format(context.getString(R.string.service_error_description), "Dropbox"), Toast.LENGTH_LONG).show();
        }
        // The flag is cleared both after success and after a missing token, so later calls do
        // nothing until the next beginAuthentication.
        authenticationInProgress = false;
      }
      } catch(IllegalStateException e) {
        throw new RuntimeException();
      }
    }
  }
}
