/*
 * Supplies the publish type chooser fragment, its tag and close as listener to
 * ServiceOptionActivity.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.SquarespacePublishTypeChooserFragment;

/**
 * Hosts SquarespacePublishTypeChooserFragment (draft or published posts).
 */
public class SquarespacePublishTypeChooserActivity extends ServiceOptionActivity {

  /**
   * Only on first creation, where the launching intent's extras become its arguments.
   */
  @Override
  protected Fragment createFragment() {
    return new SquarespacePublishTypeChooserFragment();
  }

  /**
   * The same tag adds the fragment and finds it again.
   */
  @Override
  protected String getFragmentTag() {
    return SquarespacePublishTypeChooserFragment.TAG;
  }

  @Override
  protected void setListener(Fragment fragment) {
    ((SquarespacePublishTypeChooserFragment) fragment).setListener(this::close);
  }
}
