package com.lorroza.android.note.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.ui.fragment.EvernoteNotebookListFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Hosts EvernoteNotebookListFragment (the Evernote notebook choice)
 * and closes with a right slide when the fragment goes back.
 */
public class EvernoteNotebookListActivity extends FragmentActivity
  implements ShakeManager.ShakeDetectListener {

  private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private boolean isActive = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    VisualUtils.setSelectedTheme(this, themeManager);

    if (savedInstanceState == null) {
      EvernoteNotebookListFragment fragment = new EvernoteNotebookListFragment();

      // The launching intent's extras (SERVICE_ID) become the fragment's arguments.
      fragment.setArguments(getIntent().getExtras());
      fragment.setListener(new EvernoteNotebookListCallbackHandler());

      getFragmentManager().beginTransaction()
        .replace(android.R.id.content,
          fragment,
          EvernoteNotebookListFragment.TAG)
        .commit();
    } else {
      // The listener is not restored with the fragment, so a new one is attached after each
      // recreation.
      EvernoteNotebookListFragment fragment = (EvernoteNotebookListFragment)
        getFragmentManager().findFragmentByTag(EvernoteNotebookListFragment.TAG);
      fragment.setListener(new EvernoteNotebookListCallbackHandler());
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

  private class EvernoteNotebookListCallbackHandler
    implements EvernoteNotebookListFragment.Callbacks {

    @Override
    public void onBackPressed() {
      finish();
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
  }

}
