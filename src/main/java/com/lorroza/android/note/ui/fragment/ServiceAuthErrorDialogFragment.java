/*
 * Non-cancelable error dialog that names a service, built from the SERVICE_NAME argument.
 * showServiceAuthErrorDialogFragment takes the name from the service type, attaches the
 * RemoveAccountListener and shows the dialog. It also sets the DIALOG flag on the activity intent,
 * which onDismiss clears. Back and outside taps are disabled, so the user closes the dialog with
 * OK, which asks the listener to remove the account and then dismisses.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.ui.util.VisualUtils;

public class ServiceAuthErrorDialogFragment extends DialogFragment {

  public static final String DIALOG = "SERVICE_AUTH_ERROR_DIALOG_FRAGMENT";
  public static final String TAG = ServiceAuthErrorDialogFragment.class.getSimpleName();
  public static final String SERVICE_NAME = "SERVICE_NAME";
  private RemoveAccountListener removeAccountListener;
  private boolean doAnimate = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
    // With this, back presses and outside taps do not close the dialog, so the user has to go
    // through OK and the remove callback.
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // SERVICE_NAME must be present in the arguments; if it is missing, the toUpperCase call below
    // throws.
    String serviceName = getArguments().getString(SERVICE_NAME);
    Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
    View dialogView = getActivity().getLayoutInflater()
      .inflate(R.layout.service_auth_error_dialog, null);
    TextView errorTitle = (TextView) dialogView.findViewById(R.id.error_title);
    TextView errorDescription = (TextView) dialogView.findViewById(R.id.error_description);

    // The title gets the upper-cased name and the description gets the name as given, e.g. "Drive"
    // becomes "DRIVE" in the title only.
    errorTitle.setText(String.format(getString(R.string.service_error), serviceName.toUpperCase()));
    errorDescription.setText(String.format(getString(R.string.service_error_description), serviceName));

    dialog.setContentView(dialogView);
    View ok = dialogView.findViewById(R.id.ok);

    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is held only in a field, not in the arguments, so an instance re-created by
        // the system has none and OK just dismisses.
        if (removeAccountListener != null) {
          removeAccountListener.onRemoveSelected();
        }
        dismiss();
      }
    });
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getDialog() != null) {
      if (doAnimate) {
        getDialog().getWindow().setWindowAnimations(R.style.DialogShowAnimation);
      }
      VisualUtils.applyWidthToDialog(getDialog(), getActivity());
    }
  }

  @Override
  public void onPause() {
    boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
    if (isRecreated) {
      if (getDialog() != null) {
        getDialog().getWindow().setWindowAnimations(0);
      }
    }
    super.onPause();
  }

  public static void showServiceAuthErrorDialogFragment(FragmentActivity activity,
                                                        RemoveAccountListener listener,
                                                        Service service) {
    ServiceAuthErrorDialogFragment dialog = new ServiceAuthErrorDialogFragment();
    Bundle args = new Bundle();
    // The service type's text representation becomes the name shown in both the title and the
    // description.
    args.putString(SERVICE_NAME, service.getServiceType().getTextRepresentation());
    dialog.setArguments(args);
    dialog.setRemoveAccountListener(listener);
    dialog.show(activity.getFragmentManager(), TAG);
    // Set after show(), so the intent marks the dialog as open until onDismiss clears it.
    activity.getIntent().putExtra(DIALOG, true);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (getActivity() != null) {
      getActivity().getIntent().putExtra(DIALOG, false);
    }
  }

  public void setRemoveAccountListener(RemoveAccountListener removeAccountListener) {
    this.removeAccountListener = removeAccountListener;
  }

  public interface RemoveAccountListener {
    void onRemoveSelected();
  }
}
