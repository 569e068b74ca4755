/*
 * Signs in to Google Drive. beginAuthentication checks Google Play services and then either opens
 * an account picker limited to Google accounts or shows Play services' error dialog.
 * finishAuthentication runs AuthTask, which takes the account name saved in preferences as a
 * temporary name, sets it on the temporary service's credential and fetches a token. On success it
 * creates the real service, stores the name under that service's id, clears the temporary name and
 * initializes the service. logout removes stored records and invalidates the token in the
 * background.
 */
package com.lorroza.android.note.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.GoogleDriveService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;

import java.io.IOException;

public class GoogleDriveAuthenticator implements ServiceAuthenticator.Authenticator {

  /**
   * Request codes passed to startActivityForResult, identifying the account picker result and the
   * consent result respectively.
   */
  public static final int PICK_ACCOUNT_REQUEST = 13;
  public static final int AUTHORIZATION_REQUEST = 14;
  private static final Logger LOG = new Logger(GoogleDriveAuthenticator.class);

  private GoogleDriveService tempService = ServiceDepot.getInstance().getTempGoogleDriveService();

  @Override
  public void beginAuthentication(Context context) {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    String[] accountTypes = new String[]{"com.google"};

    if (status == ConnectionResult.SUCCESS) {
      // The true argument makes the picker ask even when only one matching account exists.
      Intent picker = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null,
                                                           null, null);
      ((Activity)context).startActivityForResult(picker, PICK_ACCOUNT_REQUEST);
    } else {
      Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity)context, 222);
      errorDialog.show();
    }
  }


  @Override
  public void logout(Context context, Service service) {
    // Records are removed before invalidation starts, so they are gone even if invalidation fails.
    PreferenceAccessor.getInstance().removeGoogleDriveRecords(service.getId());
    new DeAuthTask((GoogleDriveService)service).execute();
  }

  @Override
  public void finishAuthentication(Context context, ServiceAuthenticator.Callbacks listener) {
    new AuthTask(context, listener).execute();
  }

  private class AuthTask extends AsyncTask<Void, Void, Service> {

    Context context;
    ServiceAuthenticator.Callbacks listener;

    public AuthTask(Context context, ServiceAuthenticator.Callbacks listener) {
      this.context = context;
      this.listener = listener;
    }

    @Override
    protected Service doInBackground(final Void... params) {
      Service service = null;
      try {
        String tempName = PreferenceAccessor.getInstance().getGoogleDriveAccountTempName();
        tempService.getCredential().setSelectedAccountName(tempName);
        // getToken blocks, which is why this runs in doInBackground, and it throws
        // UserRecoverableAuthException when the user must still grant access.
        tempService.getCredential().getToken();

        service = ServiceDepot.getInstance().createService(ServiceType.GOOGLEDRIVE);

        PreferenceAccessor.getInstance().setGoogleDriveAccountName(tempName, service.getId());
        // The temporary name is cleared once it is stored under the new service's id.
        PreferenceAccessor.getInstance().setGoogleDriveAccountTempName("");

        try {
          service.initialize(context);
        } catch (ServiceInitializationFailedException e) {
          // This runs on a worker thread, so the toast is shown on the main thread.
          final String message = String.format(context.getString(R.string.service_error_description), service.getServiceType().getTextRepresentation());
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
          });
        }
      } catch (UserRecoverableAuthException userRecoverableException) {
        Intent authorizationIntent = userRecoverableException.getIntent();
        ((Activity) context).startActivityForResult(authorizationIntent, AUTHORIZATION_REQUEST);
        // When consent is needed, the consent screen is started and the temporary service is
        // returned as a marker, so onPostExecute reports neither success nor failure.
        service = ServiceDepot.getInstance().getTempGoogleDriveService();
      } catch (final IOException | GoogleAuthException transientEx) {
        // A null result makes onPostExecute report onAuthorizationFailed for Google Drive.
        service = null;
      }
      return service;
    }

    @Override
    protected void onPostExecute(Service result) {
      if (listener != null) {
        if (result != null) {
          // This is a reference comparison, and only a service other than the temporary marker
          // counts as a completed sign-in.
          if (result != ServiceDepot.getInstance().getTempGoogleDriveService()) {
            listener.onAuthorizationComplete(result);
          }
        } else {
          listener.onAuthorizationFailed(ServiceType.GOOGLEDRIVE);
        }
      }
    }
  }

  private class DeAuthTask extends AsyncTask<Void, Void, Void> {
    GoogleDriveService service;

    public DeAuthTask(GoogleDriveService service) {
      this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Fetching the token to invalidate can itself fail, and every exception here is only logged.
      try {
        service.getCredential().getGoogleAccountManager().invalidateAuthToken(
            service.getCredential().getToken()
        );
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
      }
      return null;
    }

  }
}
