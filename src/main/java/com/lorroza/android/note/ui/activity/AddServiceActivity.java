/*
 * Hosts AddServiceFragment and drives the connection of a new service. The fragment's choices
 * start authentication through ServiceAuthenticator, Dropbox and Google Drive flows are completed
 * on resume or in onActivityResult, and Evernote login results arrive through onLoginFinished.
 * Every successful connection ends in serviceConnected, which opens ServiceDetailsActivity in
 * setup mode and closes this screen, while failed authorizations show
 * ConnectServiceFailedDialogFragment. The isActive flag, set in onResume and cleared in onPause,
 * tells the shake handler whether the activity is in the foreground when it restarts it.
 */
package com.lorroza.android.note.ui.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.auth.GoogleDriveAuthenticator;
import com.lorroza.android.note.ui.auth.ServiceAuthenticator;
import com.lorroza.android.note.ui.fragment.AddServiceFragment;
import com.lorroza.android.note.ui.fragment.ConnectServiceFailedDialogFragment;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.util.Utils;

public class AddServiceActivity extends FragmentActivity
  implements ShakeManager.ShakeDetectListener,EvernoteLoginFragment.ResultCallback{

  private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
  private final ServiceDepot serviceDepot = ServiceDepot.getInstance();
  private final ServiceAuthenticator authenticator = ServiceAuthenticator.getInstance();
  private boolean isActive = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VisualUtils.setSelectedTheme(this, themeManager);

    if (savedInstanceState == null) {
      AddServiceFragment fragment = new AddServiceFragment();
      fragment.setListener(new AddServiceCallbackHandler());
      getFragmentManager().beginTransaction()
        .replace(android.R.id.content, fragment, AddServiceFragment.TAG)
        .commit();
    } else {
      // After recreation the fragment manager restores the fragment under its tag; a fresh handler
      // is attached so its callbacks reach this activity instance rather than the destroyed one.
      AddServiceFragment fragment = (AddServiceFragment) getFragmentManager()
        .findFragmentByTag(AddServiceFragment.TAG);
      fragment.setListener(new AddServiceCallbackHandler());
    }
    // Paired with removeListener in onDestroy, so this activity is registered for shakes from
    // creation to destruction.
    shakeManager.addListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    shakeManager.removeListener(this);
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActive = true;
    // Asks the authenticator to finish Dropbox authentication on every resume, including the
    // first; whatever it reports goes to AuthenticatonListener.
    ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.DROPBOX, new AuthenticatonListener());

  }

  @Override
  protected void onPause() {
    super.onPause();
    isActive = false;
  }

  @Override
  public void shakeDetected() {
    VisualUtils.restartActivity(this, isActive);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Google Drive account picked
      case GoogleDriveAuthenticator.PICK_ACCOUNT_REQUEST:
        if (resultCode == RESULT_OK) {
          String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
          // A cancelled picker, meaning any result other than RESULT_OK, leaves both the stored
          // name and authentication untouched.
          prefs.setGoogleDriveAccountTempName(accountName);
          ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.GOOGLEDRIVE, new AuthenticatonListener());
        }
        break;
      // Google Drive authorization recovered
      case GoogleDriveAuthenticator.AUTHORIZATION_REQUEST:
        if (resultCode == RESULT_OK) {
          // Authorization recovery repeats the same Google Drive finish step; other request codes
          // pass through the switch unhandled.
          ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.GOOGLEDRIVE, new AuthenticatonListener());
        }
        break;
    }
  }

  private void serviceConnected(Service service) {
    startServiceDetails(service);
  }

  private void startServiceDetails(Service service) {
    Intent i = new Intent(this, ServiceDetailsActivity.class);
    i.putExtra("SERVICE_ID", service.getId());
    i.putExtra("SETUP", true);
    startActivity(i);
    // finish() here is this class's override, which already sets a right-slide transition; the
    // left-slide pair is set after it for the move forward.
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    // The home item still goes to super after finishing, and the super result is returned for
    // every item.
    return super.onMenuItemSelected(featureId, item);
  }

  private class AuthenticatonListener implements ServiceAuthenticator.Callbacks {
    @Override
    public void onAuthorizationComplete(Service service) {
      serviceConnected(service);
    }

    @Override
    public void onAuthorizationFailed(ServiceType service) {
      ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(AddServiceActivity.this, service);
    }
  }

  private class AddServiceCallbackHandler implements AddServiceFragment.Callbacks {

    @Override
    public void onBackPressed() {
      finish();
    }

    @Override
    public void onStartAuthentication(ServiceType serviceType) {
      // We do have connectivity, or service type is email, so we can start
      // the authentication process.
      if (Utils.isNetworkAvailable(AddServiceActivity.this) || serviceType == ServiceType.EMAIL) {
        authenticator.beginAuthentication(AddServiceActivity.this, serviceType);
      } else {
        // When offline and not email, authentication is never begun and the failure dialog is
        // shown at once.
        ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(AddServiceActivity.this, serviceType);
      }
    }
  }

  @Override
  public void onLoginFinished(boolean successful) {
    if (successful) {
      // The Evernote service is created only after a successful login; an unsuccessful one leaves
      // the screen open with no message.
      Service service = serviceDepot.createService(ServiceType.EVERNOTE);

      try {
        service.initialize(this);
      } catch (ServiceInitializationFailedException e) {
        // An initialization failure only shows a toast naming the service type; execution still
        // continues to serviceConnected, so the details screen opens anyway.
        Toast.makeText(this, String.format(getString(R.string.service_error_description),service.getServiceType().getTextRepresentation()),
                Toast.LENGTH_LONG).show();
      }

      serviceConnected(service);
    }
  }
}
