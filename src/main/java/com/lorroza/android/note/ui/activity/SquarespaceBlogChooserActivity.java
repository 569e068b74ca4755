/*
 * Supplies the blog chooser fragment, its tag and the close listener to ServiceOptionActivity.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.SquarespaceBlogChooserFragment;

/**
 * Hosts SquarespaceBlogChooserFragment (the blog to publish to).
 */
public class SquarespaceBlogChooserActivity extends ServiceOptionActivity {

  @Override
  protected Fragment createFragment() {
    return new SquarespaceBlogChooserFragment();
  }

  @Override
  protected String getFragmentTag() {
    return SquarespaceBlogChooserFragment.TAG;
  }

  /**
   * close ends the activity and plays the same right slide as the back key.
   */
  @Override
  protected void setListener(Fragment fragment) {
    ((SquarespaceBlogChooserFragment) fragment).setListener(this::close);
  }
}
