/*
 * A single shared entry point that routes each authentication step to the authenticator for a
 * service type. The map built at construction holds one authenticator for each of five types.
 * Because the map lives in the singleton, state inside an authenticator, such as Dropbox's
 * in-progress flag, carries over from beginAuthentication to finishAuthentication. Results of a
 * flow reach the caller through Callbacks.
 */
package com.lorroza.android.note.ui.auth;

import android.content.Context;

import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceType;

import java.util.HashMap;
import java.util.Map;

public class ServiceAuthenticator {

  /**
   * For a type missing from this map, get returns null and the dispatch methods below throw
   * NullPointerException.
   */
  private final Map<ServiceType, Authenticator> typeToAuthenticator = new HashMap<ServiceType, Authenticator>() {{
    put(ServiceType.DROPBOX, new DropboxAuthenticator());
    put(ServiceType.EMAIL, new EmailAuthenticator());
    put(ServiceType.EVERNOTE, new EvernoteAuthenticator());
    put(ServiceType.GOOGLEDRIVE, new GoogleDriveAuthenticator());
    put(ServiceType.SQUARESPACE, new SquarespaceAuthenticator());
  }};

  private static ServiceAuthenticator instance;

  private ServiceAuthenticator() {
  }

  /**
   * Synchronized, so concurrent first callers still share one instance.
   */
  public synchronized static ServiceAuthenticator getInstance() {
    if (instance == null) {
      instance  = new ServiceAuthenticator();
    }
    return instance;
  }

  public void beginAuthentication(Context context, ServiceType serviceType) {
    Authenticator authenticator = typeToAuthenticator.get(serviceType);
    authenticator.beginAuthentication(context);
  }

  public void logout(Context context, Service service) {
    // The authenticator is chosen from the service's own type, so the caller passes no type here.
    Authenticator authenticator = typeToAuthenticator.get(service.getServiceType());
    authenticator.logout(context, service);
  }

  public void finishAuthentication(Context context, ServiceType serviceType, Callbacks listener) {
    Authenticator authenticator = typeToAuthenticator.get(serviceType);
    authenticator.finishAuthentication(context, listener);
  }

  interface Authenticator {
    void beginAuthentication(Context context);
    void logout(Context context, Service service);
    void finishAuthentication(Context context, Callbacks listener);
  }

  public static interface Callbacks {
    public void onAuthorizationComplete(Service service);
    public void onAuthorizationFailed(ServiceType serviceType);
  }

}
