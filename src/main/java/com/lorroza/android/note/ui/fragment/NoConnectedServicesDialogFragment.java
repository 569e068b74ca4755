package com.lorroza.android.note.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Tells the user that a note can't be sent before a service is added. OK only dismisses it.
 */
public class NoConnectedServicesDialogFragment extends DialogFragment {

  /**
   * Intent extra that NoteFragment reads to show the dialog again after recreation.
   */
  public static final String DIALOG = "NO_CONNECTED_SERVICES_DIALOG";
  private boolean doAnimate = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the activity was recreated for a theme change, the show animation is skipped.
    doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
    View dialogView = getActivity().getLayoutInflater()
      .inflate(R.layout.no_connected_services_dialog, null);

    dialog.setContentView(dialogView);
    View ok = dialogView.findViewById(R.id.ok);

    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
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
    if (isRecreated && getDialog() != null) {
      // No exit animation while the activity is torn down for a theme change.
      getDialog().getWindow().setWindowAnimations(0);
    }
    super.onPause();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // getActivity() is null once detached.
    if (getActivity() != null) {
      getActivity().getIntent().putExtra(DIALOG, false);
    }
    super.onDismiss(dialog);
  }

  public static void showNoConnectedServicesDialog(Activity activity) {
    NoConnectedServicesDialogFragment dialog = new NoConnectedServicesDialogFragment();
    dialog.show(activity.getFragmentManager(), "NoConnectedServicesDialogFragment");
    // Marks the dialog as showing in the activity intent; onDismiss resets the flag.
    activity.getIntent().putExtra(DIALOG, true);
  }
}
