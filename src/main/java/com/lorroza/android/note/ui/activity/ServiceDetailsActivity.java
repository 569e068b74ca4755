/*
 * Shows the details screen for one stored service, choosing a fragment by the service's
 * ServiceType and turning that fragment's callbacks into navigation. onCreate reads the SERVICE_ID
 * extra and looks the service up in ServiceDepot. On a fresh start it adds a new fragment under a
 * tag for that type. After recreation it finds the existing fragment by the same tag and gives it
 * a new callback handler bound to this instance. Each inner handler either forwards to shared
 * private helpers or opens a follow-up screen with the service id, using left slides going forward
 * and right slides going back. The activity listens to the shared ShakeManager from onCreate until
 * onDestroy.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceRemover;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.fragment.DropboxDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailDetailsFragment;
import com.lorroza.android.note.ui.fragment.EvernoteDetailsFragment;
import com.lorroza.android.note.ui.fragment.GoogleDriveDetailsFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceDetailsFragment;
import com.lorroza.android.note.ui.util.VisualUtils;

public class ServiceDetailsActivity extends FragmentActivity implements ShakeManager.ShakeDetectListener {

    /**
     * Both managers come from the app-wide BusinessDepot when the activity object is built, so
     * addListener and removeListener reach the same ShakeManager instance.
     */
    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    /**
     * True only between onResume and onPause; handed to VisualUtils.restartActivity when a shake
     * arrives.
     */
    private boolean isActive = false;

    /**
     * Intent extra key for the service's long id; the other activities in this package reuse it
     * when they open screens for a service.
     */
    public static final String SERVICE_ID = "SERVICE_ID";
    /**
     * Boolean extra that onEditingDone sets to true on the intent to MainActivity; other screens
     * also set it when they open this activity.
     */
    public static final String SETUP = "SETUP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before the fragment transaction below.
        VisualUtils.setSelectedTheme(this, themeManager);

        // Bundle.getLong returns 0 when the key is missing, and the lookup then gets whatever
        // ServiceDepot holds for id 0.
        long serviceId = getIntent().getExtras().getLong(SERVICE_ID);
        Service service = ServiceDepot.getInstance().getServiceById(serviceId);

        // A null bundle means a fresh start; otherwise the FragmentManager has already restored
        // the fragment, and only its listener still needs setting.
        if (savedInstanceState == null) {

            // An unlisted ServiceType throws here, before anything is committed.
            Fragment fragment = getFragmentForService(service.getServiceType());
            // The fragment gets the same extras, SERVICE_ID included, so it can find the service
            // itself.
            fragment.setArguments(getIntent().getExtras());
            // Replacing into android.R.id.content makes the fragment the whole content view; the
            // tag is what the else branch searches for after recreation.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, getTagForFragment(service.getServiceType())).commit();

        } else {

            // Found by the same tag used when committing, so getTagForFragment must give the same
            // tag for a type on both paths.
            Fragment fragment = getFragmentManager().findFragmentByTag(getTagForFragment(service.getServiceType()));
            // The old handler belonged to the previous activity instance, so a new one bound to
            // this instance is set.
            attachListenerToFragment(fragment, service.getServiceType());

        }

        // Paired with removeListener in onDestroy; each recreated instance registers itself again.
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
        // Passes the current isActive value, so the helper can tell whether this screen is in the
        // foreground.
        VisualUtils.restartActivity(this, isActive);
    }

    /**
     * Get the appropriate fragment for the selected service
     * @param service
     * @return Fragment
     */
    private Fragment getFragmentForService(ServiceType service) {

        // Each case builds the fragment and sets its handler together, so a new fragment is never
        // committed without callbacks; any other type throws RuntimeException.
        Fragment fragment;

        switch (service) {

            case DROPBOX:
                fragment = new DropboxDetailsFragment();
                ((DropboxDetailsFragment)fragment).setListener(new DropboxDetailsCallbackHandler());
                break;
            case EMAIL:
                fragment = new EmailDetailsFragment();
                ((EmailDetailsFragment)fragment).setListener(new EmailDetailsCallbackHandler());
                break;
            case EVERNOTE:
                fragment = new EvernoteDetailsFragment();
                ((EvernoteDetailsFragment)fragment).setListener(new EvernoteDetailsCallbackHandler());
                break;
            case GOOGLEDRIVE:
                fragment = new GoogleDriveDetailsFragment();
                ((GoogleDriveDetailsFragment)fragment).setListener(new GoogleDriveDetailsCallbackHandler());
                break;
            case SQUARESPACE:
                fragment = new SquarespaceDetailsFragment();
                ((SquarespaceDetailsFragment)fragment).setListener(new SquarespaceDetailsCallbackHandler());
                break;
            default:
                throw new RuntimeException("Invalid service!");
        }

        return fragment;
    }

    private String getTagForFragment(ServiceType serviceType) {

        // Maps each ServiceType to the TAG constant of its fragment class; any other type throws
        // IllegalStateException.
        String tag;

        switch (serviceType) {

            case DROPBOX:
                tag = DropboxDetailsFragment.TAG;
                break;
            case EMAIL:
                tag = EmailDetailsFragment.TAG;
                break;
            case EVERNOTE:
                tag = EvernoteDetailsFragment.TAG;
                break;
            case GOOGLEDRIVE:
                tag = GoogleDriveDetailsFragment.TAG;
                break;
            case SQUARESPACE:
                tag = SquarespaceDetailsFragment.TAG;
                break;
            default:
                throw new IllegalStateException();
        }

        return tag;
    }

    private void attachListenerToFragment(Fragment fragment, ServiceType serviceType) {

        // Each cast must match the fragment class that getFragmentForService creates for the same
        // type, or it throws ClassCastException.
        switch (serviceType) {

            case DROPBOX:
                ((DropboxDetailsFragment)fragment).setListener(new DropboxDetailsCallbackHandler());
                break;
            case EMAIL:
                ((EmailDetailsFragment)fragment).setListener(new EmailDetailsCallbackHandler());
                break;
            case EVERNOTE:
                ((EvernoteDetailsFragment)fragment).setListener(new EvernoteDetailsCallbackHandler());
                break;
            case GOOGLEDRIVE:
                ((GoogleDriveDetailsFragment)fragment).setListener(new GoogleDriveDetailsCallbackHandler());
                break;
            case SQUARESPACE:
                ((SquarespaceDetailsFragment)fragment).setListener(new SquarespaceDetailsCallbackHandler());
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Only the home item finishes the screen; every item, home included, is still passed to
        // the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The right-sliding pair marks backward navigation here; forward launches use the
            // left-sliding pair.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the animation applies to the finish that the default back
        // handling performs.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters so the shared ShakeManager no longer calls this destroyed instance.
        shakeManager.removeListener(this);
    }

    /**
     * Shared by every handler when editing ends; with CLEAR_TOP, the activities above an existing
     * MainActivity in the task, this one included, are finished, and SETUP=true is passed for
     * MainActivity to read.
     */
    private void onEditingDone() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(SETUP, true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Passes on all of this activity's extras, so ImageSizeChooserActivity receives the same
     * SERVICE_ID, and SETUP too if it was set.
     */
    private void onImageSizeDetailsRequested(Service service) {
        Intent intent = new Intent(ServiceDetailsActivity.this, ImageSizeChooserActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * All five handlers share the back, remove, editing-done and image-size actions with the same
     * behavior; they differ only in the extra screens they open.
     */
    private class DropboxDetailsCallbackHandler implements DropboxDetailsFragment.Callbacks {

        @Override
        public void onBackPressed() {
            // Finishes directly instead of going through the activity's onBackPressed, with the
            // same backward animation.
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onRemoveService(Service service) {
            // Removal is handed to ServiceRemover with this activity as context, and the screen
            // then closes right away.
            ServiceRemover.getInstance().onRemoveSelected(ServiceDetailsActivity.this, service);
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onEditingDone() {
            ServiceDetailsActivity.this.onEditingDone();
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
           ServiceDetailsActivity.this.onImageSizeDetailsRequested(service);
        }

    }

    private class EvernoteDetailsCallbackHandler implements EvernoteDetailsFragment.Callbacks {

        @Override
        public void onNotebookListRequested(Service service) {

            // Follow-up screens get only SERVICE_ID, not the full extras that the image size
            // chooser receives.
            Intent intent = new Intent(ServiceDetailsActivity.this, EvernoteNotebookListActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onBackPressed() {
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(ServiceDetailsActivity.this, service);
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onEditingDone() {
            ServiceDetailsActivity.this.onEditingDone();
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
           ServiceDetailsActivity.this.onImageSizeDetailsRequested(service);
        }

        @Override
        public void onCustomTitleRequested(Service service) {

            Intent intent = new Intent(ServiceDetailsActivity.this, EvernoteTitleChooserActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Besides the shared actions, opens separate screens for the subject line, the from address
     * and the body, each with the service id.
     */
    private class EmailDetailsCallbackHandler implements EmailDetailsFragment.CallBacks {


        @Override
        public void onBackPressed() {
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(ServiceDetailsActivity.this, service);
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onEditingDone() {
            ServiceDetailsActivity.this.onEditingDone();
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
           ServiceDetailsActivity.this.onImageSizeDetailsRequested(service);
        }

        @Override
        public void onSubjectLineDetailsRequested(Service service) {
            Intent intent = new Intent(ServiceDetailsActivity.this, EmailSubjectLineDetailsActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onFromAddressDetailsRequested(Service service) {
            Intent intent = new Intent(ServiceDetailsActivity.this, EmailFromAddressDetailsActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onEmailBodyDetailsRequested(Service service) {
            Intent intent = new Intent(ServiceDetailsActivity.this, EmailBodyDetailsActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    private class GoogleDriveDetailsCallbackHandler implements GoogleDriveDetailsFragment.Callbacks {


        @Override
        public void onBackPressed() {
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(ServiceDetailsActivity.this, service);
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onEditingDone() {
            ServiceDetailsActivity.this.onEditingDone();
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
           ServiceDetailsActivity.this.onImageSizeDetailsRequested(service);
        }

    }

    /**
     * Besides the shared actions, opens the blog and publish-type choosers; choosing a site goes
     * through the login screen first.
     */
    private class SquarespaceDetailsCallbackHandler implements SquarespaceDetailsFragment.Callbacks {

        @Override
        public void onBlogChooserRequested(Service service) {

            Intent intent = new Intent(ServiceDetailsActivity.this, SquarespaceBlogChooserActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onPublishTypeChooserRequested(Service service) {

            Intent intent = new Intent(ServiceDetailsActivity.this, SquarespacePublishTypeChooserActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        @Override
        public void onBackPressed() {
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(ServiceDetailsActivity.this, service);
            ServiceDetailsActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        @Override
        public void onEditingDone() {
            ServiceDetailsActivity.this.onEditingDone();
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
           ServiceDetailsActivity.this.onImageSizeDetailsRequested(service);
        }

        @Override
        public void onSiteChooserRequested(Service service) {

            // Site selection begins at SquarespaceLoginActivity, which later opens
            // SquarespaceSiteChooserActivity and finishes itself.
            Intent intent = new Intent(ServiceDetailsActivity.this, SquarespaceLoginActivity.class);
            intent.putExtra(SERVICE_ID, service.getId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

    }

}
