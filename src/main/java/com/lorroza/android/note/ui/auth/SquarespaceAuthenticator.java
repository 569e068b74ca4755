/*
 * Squarespace sign-in happens in a separate login activity, so beginAuthentication only opens it
 * and finishAuthentication does nothing. logout deletes local data tied to the account: the blogs
 * of each of the account's websites, then the website itself, then the service's stored records,
 * and finally the client depot's secure tokens.
 */
package com.lorroza.android.note.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.activity.SquarespaceLoginActivity;

import java.util.List;

public class SquarespaceAuthenticator implements ServiceAuthenticator.Authenticator {
  @Override
  public void beginAuthentication(Context context) {
    context.startActivity(new Intent(context, SquarespaceLoginActivity.class));
    ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  public void logout(Context context, Service service) {
    SquarespaceService s = (SquarespaceService) service;
    List<Website> websites = DaoDepot.get().getWebsiteDao().findByAccountId(s.getAccountId());
    // If the account has no websites, the loop is skipped and only records and tokens are cleared.
    for (Website website : websites) {
      DaoDepot.get().getBlogDao().deleteByWebsiteId(website.getWebsiteId());
      DaoDepot.get().getWebsiteDao().delete(website);
    }

    PreferenceAccessor.getInstance().removeSquarespaceRecords(service.getId());
    ExternalDepot.get().getClientDepot().clearSecureTokens();
  }

  @Override
  public void finishAuthentication(Context context, ServiceAuthenticator.Callbacks listener) {

  }
}
