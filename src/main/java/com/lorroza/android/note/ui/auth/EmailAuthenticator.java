/*
 * Email accounts are set up in a separate configuration activity. beginAuthentication only opens
 * that activity with a slide transition, and finishAuthentication does nothing. logout removes the
 * service's stored email records.
 */
package com.lorroza.android.note.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.ui.activity.EmailServiceConfigActivity;

class EmailAuthenticator implements ServiceAuthenticator.Authenticator {
  @Override
  public void beginAuthentication(Context context) {
    // The context must be an Activity, because it is cast for the transition right after the
    // start.
    context.startActivity(new Intent(context, EmailServiceConfigActivity.class));
    ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public void logout(Context context, Service service) {
    PreferenceAccessor.getInstance().removeEmailRecords(service.getId());
  }

  @Override
  public void finishAuthentication(Context context, ServiceAuthenticator.Callbacks listener) {

  }
}
