/*
 * Shows a borderless dialog with one of two messages, chosen by the ONLY_COVERPAGE argument that
 * show() stores. Because it is an argument, the choice survives when the fragment is recreated.
 * Each public show method also sets its own extra on the activity intent to true, and onDismiss
 * sets both extras to false. A screen can therefore read the intent to show the right variant
 * again after the activity is recreated. The THEME_CHANGED extra turns off the show animation when
 * the fragment is created and clears the window animations on pause.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Tells the user that the blog service login found no website with a blog, or only sites on the
 * cover page plan. OK only dismisses it.
 */
public class NoValidBlogFoundDialogFragment extends DialogFragment {

  /**
   * Intent extras that SquarespaceLoginFragment reads to show the dialog again after recreation.
   */
  public static final String DIALOG = "NO_VALID_BLOG_FOUND_DIALOG";
  /**
   * Kept apart from DIALOG, so a reader of the intent knows which of the two variants to show
   * again.
   */
  public static final String DIALOG_ONLY_COVERPAGE = "DIALOG_ONLY_COVERPAGE_PLAN_PRESENT";
  public static final String TAG = NoValidBlogFoundDialogFragment.class.getSimpleName();
  private static final String ONLY_COVERPAGE = "ONLY_COVERPAGE";
  private boolean doAnimate = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the activity was restarted with THEME_CHANGED true, the dialog comes back without the
    // show animation.
    doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Needs the arguments Bundle that show() sets. A missing key reads as false and selects the
    // no-blog text.
    boolean onlyCoverPage = getArguments().getBoolean(ONLY_COVERPAGE);
    Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
    View dialogView = getActivity().getLayoutInflater()
      .inflate(R.layout.no_valid_blog_found_dialog, null);
    TextView title = (TextView) dialogView.findViewById(R.id.no_valid_blog_title);
    TextView description = (TextView) dialogView.findViewById(R.id.no_valid_blog_description);

    if (onlyCoverPage) {
      title.setText(R.string.only_cover_page_plan_title);
      description.setText(R.string.only_cover_page_plan_description);
    } else {
      title.setText(R.string.no_valid_blog_found_title);
      description.setText(R.string.no_valid_blog_found_description);
    }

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
      // The width is applied again on every start, so it still fits after rotation or recreation.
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
      // Both extras are cleared whichever variant was shown, because one class serves both.
      getActivity().getIntent().putExtra(DIALOG_ONLY_COVERPAGE, false);
    }
    super.onDismiss(dialog);
  }

  public static void showNoValidBlogFoundDialog(FragmentActivity activity) {
    show(activity, false, DIALOG);
  }

  public static void showOnlyCoverPagePlanPresent(FragmentActivity activity) {
    show(activity, true, DIALOG_ONLY_COVERPAGE);
  }

  /**
   * Both variants share TAG in the support fragment manager. The intent flag is set right after
   * show() has queued the transaction.
   */
  private static void show(FragmentActivity activity, boolean onlyCoverPage, String flag) {
    NoValidBlogFoundDialogFragment dialog = new NoValidBlogFoundDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean(ONLY_COVERPAGE, onlyCoverPage);
    dialog.setArguments(args);
    dialog.show(activity.getSupportFragmentManager(), TAG);
    activity.getIntent().putExtra(flag, true);
  }
}
