/*
 * Hosts SquarespaceSiteChooserFragment and, once a site is picked, sends the user on to
 * ServiceDetailsActivity for the same service in setup mode. The fragment gets this activity's
 * extras and a callback handler. After recreation it is found by TAG and given a new handler bound
 * to this instance. The theme from ThemeManager is applied first, and the activity listens for
 * shakes from onCreate to onDestroy, tracking its resumed state in isActive.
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
import com.lorroza.android.note.ui.fragment.SquarespaceSiteChooserFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

public class SquarespaceSiteChooserActivity extends FragmentActivity implements ShakeManager.ShakeDetectListener {

    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the fragment transaction below.
        VisualUtils.setSelectedTheme(this, themeManager);

        if (savedInstanceState == null) {

            SquarespaceSiteChooserFragment fragment = new SquarespaceSiteChooserFragment();
            fragment.setArguments(getIntent().getExtras());
            // The handler is set before the commit, so the new fragment never runs without
            // callbacks.
            fragment.setListener(new SquarespaceSiteChooserCallbackHandler());

            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, SquarespaceSiteChooserFragment.TAG).commit();

        } else {

            // The cast relies on TAG being committed here only with a
            // SquarespaceSiteChooserFragment; the new handler replaces one bound to the previous
            // instance.
            SquarespaceSiteChooserFragment fragment = (SquarespaceSiteChooserFragment) getFragmentManager().findFragmentByTag(SquarespaceSiteChooserFragment.TAG);
            fragment.setListener(new SquarespaceSiteChooserCallbackHandler());

        }

        shakeManager.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isActive is true only while resumed, and is handed to VisualUtils.restartActivity on a
        // shake.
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
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private class SquarespaceSiteChooserCallbackHandler implements SquarespaceSiteChooserFragment.Callbacks {


        @Override
        public void onStartSquarespaceDetails(Service service) {

            Intent intent = new Intent(SquarespaceSiteChooserActivity.this, ServiceDetailsActivity.class);
            intent.putExtra(ServiceDetailsActivity.SERVICE_ID, service.getId());
            // SETUP=true opens the details screen in setup mode for this service.
            intent.putExtra(ServiceDetailsActivity.SETUP, true);
            // If a ServiceDetailsActivity is already in the task, CLEAR_TOP removes the activities
            // above it, and the finish below also drops this chooser.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            finish();
        }

        @Override
        public void onBackPressed() {
            SquarespaceSiteChooserActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
