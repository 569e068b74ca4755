/*
 * Plugs the Evernote title fragment into ServiceOptionActivity with its tag and close as listener.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.EvernoteTitleChooserFragment;

/**
 * Hosts EvernoteTitleChooserFragment (the Evernote note title option).
 */
public class EvernoteTitleChooserActivity extends ServiceOptionActivity {

  /**
   * Only created when no state was saved; otherwise the restored fragment is used.
   */
  @Override
  protected Fragment createFragment() {
    return new EvernoteTitleChooserFragment();
  }

  @Override
  protected String getFragmentTag() {
    return EvernoteTitleChooserFragment.TAG;
  }

  @Override
  protected void setListener(Fragment fragment) {
    ((EvernoteTitleChooserFragment) fragment).setListener(this::close);
  }
}
