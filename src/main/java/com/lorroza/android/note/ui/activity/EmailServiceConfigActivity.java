/*
 * Hosts EmailServiceConfigFragment for setting up an email service and reacts to its two
 * callbacks. A requested service opens ServiceDetailsActivity in setup mode and closes this
 * screen, while back closes it with a right-slide transition. It also restarts itself on a device
 * shake, using isActive to tell VisualUtils whether it is in the foreground.
 */
package com.lorroza.android.note.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.ui.fragment.EmailServiceConfigFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

public class EmailServiceConfigActivity extends FragmentActivity
        implements ShakeManager.ShakeDetectListener {

    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisualUtils.setSelectedTheme(this, themeManager);

        if (savedInstanceState == null) {
            EmailServiceConfigFragment fragment = new EmailServiceConfigFragment();
            fragment.setListener(new EmailServiceConfigCallbacksHandler());
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            fragment,
                            EmailServiceConfigFragment.TAG)
                    .commit();
        } else {
            // The fragment manager restores the fragment after recreation, so only its listener is
            // set again to point at this new activity instance.
            EmailServiceConfigFragment fragment = (EmailServiceConfigFragment) getFragmentManager()
                    .findFragmentByTag(EmailServiceConfigFragment.TAG);
            fragment.setListener(new EmailServiceConfigCallbacksHandler());
        }

        // Removed again in onDestroy, so the shake registration lasts from onCreate to onDestroy.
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

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The transition is set after finish so the screen slides out to the right; super
            // still receives the item afterwards.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private class EmailServiceConfigCallbacksHandler implements EmailServiceConfigFragment.Callbacks {

        @Override
        public void onServiceDetailsRequested(Service service) {
            Intent i = new Intent(EmailServiceConfigActivity.this, ServiceDetailsActivity.class);
            i.putExtra("SERVICE_ID", service.getId());
            // These are the same extras the add-service flow sends: the service id and SETUP set
            // to true.
            i.putExtra("SETUP", true);
            startActivity(i);
            // Unlike AddServiceActivity, the transition is set before finish() here, and this
            // class does not override finish, so no other transition is set.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            finish();
        }

        @Override
        public void onBackPressed() {
            // Fragment-initiated back; unlike the activity's own onBackPressed it calls finish
            // directly rather than super.onBackPressed, with the same right-slide.
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

}
