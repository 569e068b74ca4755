/*
 * Plugs the Evernote notebook list fragment into ServiceOptionActivity, which adds it over the
 * content view.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.EvernoteNotebookListFragment;

/**
 * Hosts EvernoteNotebookListFragment (the Evernote notebook choice).
 */
public class EvernoteNotebookListActivity extends ServiceOptionActivity {

  @Override
  protected Fragment createFragment() {
    return new EvernoteNotebookListFragment();
  }

  @Override
  protected String getFragmentTag() {
    return EvernoteNotebookListFragment.TAG;
  }

  /**
   * Attached on creation and again after recreation, so the fragment's back action then closes
   * this screen.
   */
  @Override
  protected void setListener(Fragment fragment) {
    ((EvernoteNotebookListFragment) fragment).setListener(this::close);
  }
}
