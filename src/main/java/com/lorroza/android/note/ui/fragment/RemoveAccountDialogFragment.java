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
 * Asks the user to confirm the removal of a service. Remove tells the listener, cancel only
 * dismisses.
 */
public class RemoveAccountDialogFragment extends DialogFragment {

  /**
   * Intent extra that the details fragments read to show the dialog again after recreation.
   */
  public static final String DIALOG = "REMOVE_ACCOUNT_DIALOG";
  public static final String TAG = RemoveAccountDialogFragment.class.getSimpleName();
  private RemoveAccountListener removeAccountListener;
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
      .inflate(R.layout.remove_account_dialog, null);

    dialog.setContentView(dialogView);

    dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is a plain field. A recreated instance has none, and remove then only
        // dismisses.
        if (removeAccountListener != null) {
          removeAccountListener.onRemoveSelected();
        }
        dismiss();
      }
    });
    dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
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

  public static void showRemoveAccountDialog(RemoveAccountListener listener, Activity activity) {
    RemoveAccountDialogFragment dialog = new RemoveAccountDialogFragment();
    dialog.setRemoveAccountListener(listener);
    dialog.show(activity.getFragmentManager(), TAG);
    // Marks the dialog as showing in the activity intent; onDismiss resets the flag.
    activity.getIntent().putExtra(DIALOG, true);
  }

  public void setRemoveAccountListener(RemoveAccountListener removeAccountListener) {
    this.removeAccountListener = removeAccountListener;
  }

  public interface RemoveAccountListener {
    void onRemoveSelected();
  }
}
