/*
 * Hosts the tutorial fragment and closes it with an animation chosen by the R.bool.isTablet
 * resource. On tablets the fragment sits in a container layout that shrinks while its background
 * fades. On phones it replaces the activity content, and closing uses a window transition. Both
 * the fragment's back callback and the system back button lead to endTutorial. After recreation,
 * the fragment is found by its tag and given a new callbacks handler tied to the new activity
 * instance.
 */
package com.lorroza.android.note.ui.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.fragment.TutorialFragment;

public class TutorialActivity extends FragmentActivity {


  /**
   * Guards the tablet exit, so repeated back presses during the animations do not start them
   * again.
   */
  private boolean isAnimatingOut = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fragment is added only on first creation, and after recreation the fragment manager
    // restores it under the tag "TutorialFragment".
    if (savedInstanceState == null) {
      TutorialFragment tutorialFragment = new TutorialFragment();
      tutorialFragment.setListener(new TutorialCallbacksHandler());

      boolean isTablet = getResources().getBoolean(R.bool.isTablet);
      if (isTablet) {

        setContentView(R.layout.tutorial_container);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The container grows in with tutorial_grow_out, while fake_anim is the exit animation.
        fragmentTransaction.setCustomAnimations(R.animator.tutorial_grow_out, R.animator.fake_anim);
        fragmentTransaction.add(R.id.tutorial_container, tutorialFragment, "TutorialFragment");
        fragmentTransaction.commit();
      } else {
        getFragmentManager().beginTransaction().replace(android.R.id.content, tutorialFragment, "TutorialFragment").commit();
      }
    } else {
      // The restored fragment goes back into the tablet's container, so the content view is set
      // again first.
      if (getResources().getBoolean(R.bool.isTablet)) {
        setContentView(R.layout.tutorial_container);
      }
      // The lookup depends on the same tag used when the fragment was added.
      TutorialFragment tutorialFragment = (TutorialFragment) getFragmentManager().findFragmentByTag("TutorialFragment");
      tutorialFragment.setListener(new TutorialCallbacksHandler());
    }
  }

  /**
   * Routes the fragment's back event to the same exit path as the system back button.
   */
  private class TutorialCallbacksHandler implements TutorialFragment.Callbacks {
    @Override
    public void onBackPressed() {
      endTutorial();
    }
  }

  @Override
  public void onBackPressed() {
    endTutorial();
  }

  private void endTutorial() {
    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
    if (isTablet) {

      if (!isAnimatingOut) {
        isAnimatingOut = true;
        final View container = findViewById(R.id.tutorial_container);
        final View containerBg = findViewById(R.id.tutorial_container_bg);

        Animation shrink = AnimationUtils.loadAnimation(this, R.anim.tutorial_shrink_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // The activity finishes only after the background fade ends, and
        // overridePendingTransition(0, 0) suppresses any further window animation.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            finish();
            overridePendingTransition(0, 0);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        shrink.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // A view returns to its normal state when an animation without fill ends, so it is
            // hidden to keep the shrunken container from reappearing.
            container.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });

        container.startAnimation(shrink);
        containerBg.startAnimation(fadeOut);
      }
    } else {
      finish();
      // On phones, the shrink animation becomes this activity's exit transition, with fake_anim
      // for the screen underneath.
      overridePendingTransition(R.anim.fake_anim, R.anim.tutorial_shrink_in);
    }
  }

}
