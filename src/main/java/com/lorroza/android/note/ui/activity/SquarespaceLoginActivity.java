/*
 * Shows a SquarespaceLoginFragment with this activity's extras and turns its two callbacks into
 * navigation. When the fragment asks for the site chooser, that screen starts with the service id,
 * and this one finishes so it does not stay on the back stack. After recreation the fragment is
 * found by its TAG and given a new handler bound to this instance. The shake listener is added in
 * onCreate and removed in onDestroy.
 */
package com.lorroza.android.note.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.ui.fragment.SquarespaceLoginFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

public class SquarespaceLoginActivity extends FragmentActivity implements ShakeManager.ShakeDetectListener {

    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    /**
     * True only between onResume and onPause; passed to VisualUtils.restartActivity on a shake.
     */
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy, so each instance registers once for its
        // lifetime.
        shakeManager.addListener(this);

        if (savedInstanceState == null) {

            SquarespaceLoginFragment fragment = new SquarespaceLoginFragment();
            // The fragment gets this activity's extras, SERVICE_ID included.
            fragment.setArguments(getIntent().getExtras());
            fragment.setListener(new SquarespaceLoginCallbackHandler());

            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, SquarespaceLoginFragment.TAG).commit();

        } else {

            // The cast relies on TAG being committed here only with a SquarespaceLoginFragment.
            SquarespaceLoginFragment fragment = (SquarespaceLoginFragment) getFragmentManager().findFragmentByTag(SquarespaceLoginFragment.TAG);
            // The restored fragment's old handler belonged to the previous instance, so a new one
            // is set.
            fragment.setListener(new SquarespaceLoginCallbackHandler());
        }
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

    private class SquarespaceLoginCallbackHandler implements SquarespaceLoginFragment.Callbacks {

        @Override
        public void onSiteChooserRequested(Service service) {

            Intent intent = new Intent(SquarespaceLoginActivity.this, SquarespaceSiteChooserActivity.class);
            intent.putExtra(ServiceDetailsActivity.SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            // Finishing after the start takes the login screen off the back stack, so back from
            // the site chooser skips it.
            finish();
        }

        @Override
        public void onBackPressed() {
            SquarespaceLoginActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
