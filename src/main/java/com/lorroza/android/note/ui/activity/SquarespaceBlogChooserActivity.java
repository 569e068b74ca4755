package com.lorroza.android.note.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.ui.fragment.SquarespaceBlogChooserFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Hosts SquarespaceBlogChooserFragment (the blog to publish to)
 * and closes with a right slide when the fragment goes back.
 */
public class SquarespaceBlogChooserActivity extends FragmentActivity
  implements ShakeManager.ShakeDetectListener {

  private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private boolean isActive = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VisualUtils.setSelectedTheme(this, themeManager);

    if (savedInstanceState == null) {
      SquarespaceBlogChooserFragment fragment = new SquarespaceBlogChooserFragment();

      // The launching intent's extras (SERVICE_ID) become the fragment's arguments.
      fragment.setArguments(getIntent().getExtras());
      fragment.setListener(new SquarespaceBlogChooserCallbackHandler());

      getFragmentManager().beginTransaction()
        .replace(android.R.id.content,
          fragment,
          SquarespaceBlogChooserFragment.TAG)
        .commit();
    } else {
      // The listener is not restored with the fragment, so a new one is attached after each
      // recreation.
      SquarespaceBlogChooserFragment fragment = (SquarespaceBlogChooserFragment)
        getFragmentManager().findFragmentByTag(SquarespaceBlogChooserFragment.TAG);
      fragment.setListener(new SquarespaceBlogChooserCallbackHandler());
    }
    // Removed in onDestroy so ShakeManager releases this activity.
    shakeManager.addListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActive = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    isActive = false;
  }

  @Override
  public void shakeDetected() {
    VisualUtils.restartActivity(this, isActive);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    shakeManager.removeListener(this);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  private class SquarespaceBlogChooserCallbackHandler
    implements SquarespaceBlogChooserFragment.Callbacks {

    @Override
    public void onBackPressed() {
      finish();
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
  }

}
