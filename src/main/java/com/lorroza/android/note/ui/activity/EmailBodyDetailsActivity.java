/*
 * Fills ServiceOptionActivity's three hooks for the email body option screen.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;

import com.lorroza.android.note.ui.fragment.EmailBodyDetailsFragment;

/**
 * Hosts EmailBodyDetailsFragment (the email body option).
 */
public class EmailBodyDetailsActivity extends ServiceOptionActivity {

  /**
   * Runs only on first creation, and the base class then sets the intent extras as arguments.
   */
  @Override
  protected Fragment createFragment() {
    return new EmailBodyDetailsFragment();
  }

  /**
   * Used to add the fragment and to find it again after recreation.
   */
  @Override
  protected String getFragmentTag() {
    return EmailBodyDetailsFragment.TAG;
  }

  @Override
  protected void setListener(Fragment fragment) {
    ((EmailBodyDetailsFragment) fragment).setListener(this::close);
  }
}
