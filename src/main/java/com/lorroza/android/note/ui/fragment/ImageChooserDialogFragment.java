/*
 * Dialog that lets the user pick the camera or the gallery; either button reports the choice to
 * the Callbacks listener and then dismisses. While the activity intent carries THEME_CHANGED, the
 * show animation is skipped and the window animations are cleared on pause. Dismissal clears the
 * DIALOG flag on the activity intent and notifies the listener.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.util.VisualUtils;

public class ImageChooserDialogFragment extends DialogFragment {

  public static final String DIALOG = "IMAGE_CHOOSER_DIALOG";
  public static final String TAG = ImageChooserDialogFragment.class.getSimpleName();
  private Callbacks listener;
  /**
   * Set false in onCreate when the activity intent has THEME_CHANGED, which skips the show
   * animation in onStart.
   */
  private boolean doAnimate = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
    View dialogView = getActivity().getLayoutInflater()
      .inflate(R.layout.image_picker_dialog, null);
    dialog.setContentView(dialogView);
    Button camera = (Button) dialogView.findViewById(R.id.camera);
    Button device = (Button) dialogView.findViewById(R.id.device);

    camera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The listener is called without a null check here, so setListener must run before the
        // dialog is shown.
        listener.onCameraSelected();
        dismiss();
      }
    });

    device.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onGallerySelected();
        dismiss();
      }
    });

    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog() is null when the fragment is not shown as a dialog, so the window changes are
    // skipped then.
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
        // Clearing the window animations before the pause keeps the dialog from animating out
        // while the theme change recreates the activity.
        getDialog().getWindow().setWindowAnimations(0);
      }
    }
    super.onPause();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (getActivity() != null) {
      getActivity().getIntent().putExtra(DIALOG, false);
    }
    // Checked for null here, unlike the button handlers, because dismissal can also happen on an
    // instance whose listener was never set.
    if (listener != null) {
      listener.onDismissed();
    }
  }

  public void setListener(Callbacks listener) {
    this.listener = listener;
  }

  public interface Callbacks {
    void onCameraSelected();

    void onGallerySelected();

    void onDismissed();
  }
}
