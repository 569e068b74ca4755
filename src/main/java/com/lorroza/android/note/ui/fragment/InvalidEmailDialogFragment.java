/*
 * Shows a one-button notice about an invalid email, and OK only dismisses it.
 * showInvalidEmailDialog shows it and sets the DIALOG flag on the activity intent, and onDismiss
 * clears the flag again, so the flag reflects whether the dialog is open. When THEME_CHANGED is on
 * the intent, the show animation is skipped and the animations are cleared before pause.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.util.VisualUtils;

public class InvalidEmailDialogFragment extends DialogFragment {

  public static final String DIALOG = "INVALID_EMAIL_DIALOG";
  private boolean doAnimate = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // THEME_CHANGED on the activity intent turns the show animation off for this instance.
    doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
    View dialogView = getActivity().getLayoutInflater()
      .inflate(R.layout.invalid_email_dialog, null);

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
    if (isRecreated) {
      if (getDialog() != null) {
        // A zero resource clears the window animations, so the dialog does not animate out while
        // the theme change recreates the activity.
        getDialog().getWindow().setWindowAnimations(0);
      }
    }
    super.onPause();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The null check covers a dismiss that arrives after the fragment is detached from its
    // activity.
    if (getActivity() != null) {
      getActivity().getIntent().putExtra(DIALOG, false);
    }
    super.onDismiss(dialog);
  }

  public static void showInvalidEmailDialog(Activity activity) {
    InvalidEmailDialogFragment dialog = new InvalidEmailDialogFragment();
    // The flag is set right after show(), which commits its fragment transaction asynchronously,
    // so the flag is already true when the dialog appears.
    dialog.show(activity.getFragmentManager(), "InvalidEmailDialogFragment");
    activity.getIntent().putExtra(DIALOG, true);
  }
}
