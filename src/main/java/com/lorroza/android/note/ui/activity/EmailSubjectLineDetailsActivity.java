/*
 * Binds the email subject line option fragment to the shared option-screen flow of
 * ServiceOptionActivity.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.EmailSubjectLineDetailsFragment;

/**
 * Hosts EmailSubjectLineDetailsFragment (the email subject line option).
 */
public class EmailSubjectLineDetailsActivity extends ServiceOptionActivity {

  @Override
  protected Fragment createFragment() {
    return new EmailSubjectLineDetailsFragment();
  }

  /**
   * Looks up the restored fragment after recreation, so it must stay the tag the fragment was
   * added with.
   */
  @Override
  protected String getFragmentTag() {
    return EmailSubjectLineDetailsFragment.TAG;
  }

  @Override
  protected void setListener(Fragment fragment) {
    ((EmailSubjectLineDetailsFragment) fragment).setListener(this::close);
  }
}
