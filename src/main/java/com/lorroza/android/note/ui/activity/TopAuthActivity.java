/*
 * Base activity that, while resumed, listens on the shared Otto bus for authentication errors and
 * shows a dialog offering to remove the failing service. Choosing removal removes that service and
 * announces it on the bus. The listener is registered in onResume and unregistered in onPause, so
 * errors are handled only while the activity is in the foreground.
 */
package com.lorroza.android.note.ui.activity;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.AuthErrorEvent;
import com.lorroza.android.note.otto.events.ServiceRemovedEvent;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceRemover;
import com.lorroza.android.note.ui.fragment.ServiceAuthErrorDialogFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class TopAuthActivity extends AppCompatActivity {

  protected Bus bus = BusProvider.getBus();
  protected ServiceRemover serviceRemover = ServiceRemover.getInstance();
  private Object authExceptionListener;
  private Handler handler =  new Handler();

  @Override
  public void onResume() {
    super.onResume();

    // A new anonymous subscriber is made on each resume, and the same object is unregistered in
    // onPause.
    authExceptionListener = new Object() {
      @Subscribe
      public void on(AuthErrorEvent errorEvent) {
        showDialog(errorEvent.service);
      }
    };
    bus.register(authExceptionListener);
  }

  private void showDialog(final Service service) {
    // The dialog appears 1500 ms after the event, posted through the handler created with this
    // activity.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        ServiceAuthErrorDialogFragment.showServiceAuthErrorDialogFragment(TopAuthActivity.this, new ServiceAuthErrorDialogFragment.RemoveAccountListener() {
          @Override
          public void onRemoveSelected() {
            removeService(service);
          }
        }, service);
      }
    }, 1500);
  }

  @Override
  public void onPause() {
    bus.unregister(authExceptionListener);
    super.onPause();
  }

  private void removeService(Service service) {
    serviceRemover.onRemoveSelected(TopAuthActivity.this, service);
    // Posting after removal lets other bus subscribers react once the service is already gone.
    bus.post(new ServiceRemovedEvent());
  }
}
