/*
 * Evernote sign-in runs through the temporary Evernote service's session, which receives the
 * context as a FragmentActivity, and finishAuthentication does nothing here. logout ends the given
 * service's session and removes its stored records, logging any exception instead of passing it
 * on.
 */
package com.lorroza.android.note.ui.auth;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.EvernoteService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;

class EvernoteAuthenticator implements ServiceAuthenticator.Authenticator {

  private static final Logger LOG = new Logger(EvernoteAuthenticator.class.getSimpleName());
  private EvernoteService tempService = ServiceDepot.getInstance().getTempEvernoteService();

  @Override
  public void beginAuthentication(Context context) {
    tempService.getSession().authenticate((FragmentActivity) context);
  }

  @Override
  public void logout(Context context, Service service) {
    // Both steps share one try, so records are removed only if logOut returns normally.
    try {
      ((EvernoteService) service).getSession().logOut();
      PreferenceAccessor.getInstance().removeEvernoteRecords(service.getId());
    } catch(Exception e) {
      LOG.error("Error logging out", e);
    }
  }

  @Override
  public void finishAuthentication(Context context, ServiceAuthenticator.Callbacks listener) {

  }
}
