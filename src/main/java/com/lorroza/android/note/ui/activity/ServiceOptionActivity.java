package com.lorroza.android.note.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Hosts one option fragment of a service's details, as ImageSizeChooserActivity does, and closes
 * with a right slide when the fragment goes back. Subclasses name the fragment and attach
 * {@link #close()} as its back listener.
 */
public abstract class ServiceOptionActivity extends FragmentActivity
  implements ShakeManager.ShakeDetectListener {

  private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private boolean isActive = false;

  protected abstract Fragment createFragment();

  protected abstract String getFragmentTag();

  /** Attaches {@link #close()} as the fragment's back listener. */
  protected abstract void setListener(Fragment fragment);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VisualUtils.setSelectedTheme(this, themeManager);

    if (savedInstanceState == null) {
      Fragment fragment = createFragment();

      // The launching intent's extras (SERVICE_ID) become the fragment's arguments.
      fragment.setArguments(getIntent().getExtras());
      setListener(fragment);

      getFragmentManager().beginTransaction()
        .replace(android.R.id.content, fragment, getFragmentTag())
        .commit();
    } else {
      // The listener is not restored with the fragment, so it is attached again after each
      // recreation.
      setListener(getFragmentManager().findFragmentByTag(getFragmentTag()));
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

  protected void close() {
    finish();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }
}
