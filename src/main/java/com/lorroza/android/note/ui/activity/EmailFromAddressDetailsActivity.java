/*
 * Gives ServiceOptionActivity the email from-address fragment, its tag and close as the listener.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.EmailFromAddressDetailsFragment;

/**
 * Hosts EmailFromAddressDetailsFragment (the email from-address option).
 */
public class EmailFromAddressDetailsActivity extends ServiceOptionActivity {

  /**
   * The base class calls this once, when there is no saved state.
   */
  @Override
  protected Fragment createFragment() {
    return new EmailFromAddressDetailsFragment();
  }

  @Override
  protected String getFragmentTag() {
    return EmailFromAddressDetailsFragment.TAG;
  }

  /**
   * close finishes with a right slide.
   */
  @Override
  protected void setListener(Fragment fragment) {
    ((EmailFromAddressDetailsFragment) fragment).setListener(this::close);
  }
}
