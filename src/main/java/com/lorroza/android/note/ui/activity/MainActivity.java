/*
 * Hosts a two-page swipe pager that switches between a note page and a services page, keeping both
 * page fragments in fields so page events, back presses, shake restarts and service callbacks can
 * reach them. onCreate builds the pager, picks the starting page from a saved preference or a
 * "SETUP" extra, registers for shake events, starts a Google API client to read the last known
 * location, and asks for storage permission before initializing the storage singleton. onPause
 * records the visible page and onDestroy overwrites it with the note page. Flags set in
 * onPageSelected are read in onPageScrollStateChanged once the pager settles.
 */
package com.lorroza.android.note.ui.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.ui.fragment.NoteFragment;
import com.lorroza.android.note.ui.fragment.ServicesFragment;
import com.lorroza.android.note.ui.util.DepthPageTransformer;
import com.lorroza.android.note.ui.util.VisualUtils;

public class MainActivity extends TopAuthActivity implements ViewPager.OnPageChangeListener, ServicesFragment.CallBacks,
        ShakeManager.ShakeDetectListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Page indexes shared by the pager adapter, the stored active-fragment preference and page
     * selection; the adapter's count of two matches these values.
     */
    public static final int POSITION_NOTE = 0;
    public static final int POSITION_SERVICES = 1;

    /**
     * Matched in onRequestPermissionsResult to recognize the answer to the storage permission
     * request.
     */
    private static final int REQUEST_CODE_STORAGE_ACCESSOR = 63;

    private static final Logger LOG = new Logger(MainActivity.class);

    /**
     * This activity is added as a shake listener in onCreate and removed in onDestroy.
     */
    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    private ViewPager pager;
    /**
     * Filled either lazily by the adapter's getItem or by tag in restoreFragments, so both may be
     * null until one of those runs; hence the null checks around their use.
     */
    private NoteFragment noteFragment;
    private ServicesFragment servicesFragment;

    /**
     * Runs the delayed tasks posted after page changes and back presses.
     */
    private Handler handler = new Handler();

    protected GoogleApiClient googleApiClient;

    /**
     * ready becomes true when the services page is first selected; init becomes true once the note
     * view has then been brought to front; doHideKeyboard is set on selecting services and cleared
     * when scrolling goes idle.
     */
    private boolean init = false;
    private boolean ready = false;
    private boolean doHideKeyboard = false;

    /**
     * True between onResume and onPause; passed to the restart helper when a shake is detected.
     */
    private boolean isActive = false;

    /**
     * Last page reported by onPageSelected; starts at the note page.
     */
    private int activePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks it up.
        VisualUtils.setSelectedTheme(this, themeManager);
        setContentView(R.layout.main);

        pager = (ViewPager) findViewById(R.id.pager);
        VisualUtils.fixViewPager(pager);

        // On recreation the framework has already re-added the fragments, and FragmentPagerAdapter
        // reuses attached fragments without calling getItem, so without this lookup the fields
        // would stay null.
        if (savedInstanceState != null) {
            restoreFragments(savedInstanceState);
        }

        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(new MyPagerAdapter(getFragmentManager()));

        // If the most recently active fragment is not the note, start on the services fragment
        if (PreferenceAccessor.getInstance().getActiveFragment() != POSITION_NOTE || getIntent().getBooleanExtra("SETUP", false)) {
            // Example: a stored value of 1, or a SETUP extra of true, opens the services page
            // without animation; a stored 0 with no extra stays on the note page.
            pager.setCurrentItem(POSITION_SERVICES, false);
        }

        shakeManager.addListener(this);

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle; once
        // connected, onConnected reads the last location.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The application context's cache dir, files dir and content resolver feed the storage
        // singleton.
        initStorageAccessor(getApplicationContext());
    }

    /**
     * Reads back the tags written in onSaveInstanceState and re-attaches this activity as the
     * services listener so its callbacks reach the new activity instance.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        // find the two fragments from state and add listener
        noteFragment = (NoteFragment) getFragmentManager().findFragmentByTag(savedInstanceState.getString("NoteFragmentTag"));
        servicesFragment =
                (ServicesFragment) getFragmentManager().findFragmentByTag(savedInstanceState.getString("ServicesFragmentTag"));
        servicesFragment.setListener(this);
    }

    /**
     * Without the write permission it shows a toast when the system advises a rationale, then
     * requests the permission; the answer comes back to onRequestPermissionsResult, which calls
     * this again. With the permission held, it initializes storage only if not yet initialized, so
     * repeated calls do not initialize twice.
     */
    private void initStorageAccessor(Context context) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission denied, boo!

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(this, R.string.need_storage_permission_for_storage_accessor, Toast.LENGTH_LONG).show();

            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_ACCESSOR);

        } else if (!StorageAccessor.getInstance().isInitialized()) {
            StorageAccessor.getInstance().initialize(context.getCacheDir(), context.getFilesDir(), context
            .getContentResolver());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the note page asks the note fragment for the keyboard; nothing is requested
        // on the services page.
        if (activePosition == POSITION_NOTE && noteFragment != null) {
            noteFragment.requestKeyboard();
        }

        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save which fragment is visible before we pause the activity
        PreferenceAccessor.getInstance().saveActiveFragment(pager.getCurrentItem());

        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shakeManager.removeListener(this);

        // Runs after onPause and overwrites the page saved there, so a destroyed activity restarts
        // on the note page unless the SETUP extra is set.
        PreferenceAccessor.getInstance().saveActiveFragment(POSITION_NOTE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // A grant re-enters initStorageAccessor, which now passes the permission check and
            // initializes storage; a denial or cancellation only shows the toast and leaves
            // storage uninitialized.
            case REQUEST_CODE_STORAGE_ACCESSOR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay!
                    initStorageAccessor(getApplication());


                } else {
                    Toast.makeText(this, R.string.need_storage_permission_for_storage_accessor, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        if (pos == POSITION_NOTE && noteFragment != null) {

            noteFragment.requestKeyboard();
            noteFragment.updateHeaderLabel();
            if (servicesFragment != null) {
                // after the transition is done, clear out edit mode
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        servicesFragment.leaveEditMode();
                    }
                }, 600);
            }
        } else if (pos == POSITION_SERVICES) {
            doHideKeyboard = true;
            ready = true;
            if (servicesFragment != null) {
                servicesFragment.setDoAnimate(false);
            }
            VisualUtils.hideKeyboardDelayed(pager.findFocus(), this, 600);
        }

        activePosition = pos;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs once: the first idle state after the services page has been selected moves the note
        // view in front of its siblings, then init blocks later runs.
        if (state == ViewPager.SCROLL_STATE_IDLE && ready && !init && noteFragment != null) {
            // once the pager is idle after first leaving the note, bring the note view to front
            noteFragment.getView().bringToFront();
            init = true;
        }
        if (state == ViewPager.SCROLL_STATE_IDLE && doHideKeyboard) {
            doHideKeyboard = false;
        }
    }

    @Override
    public void onBackSelected() {
        goToNote();
    }

    @Override
    public void onServiceDetailsRequested(Service service) {
        Intent i = new Intent(this, ServiceDetailsActivity.class);
        // The service is passed by id under the "SERVICE_ID" key.
        i.putExtra("SERVICE_ID", service.getId());
        startActivity(i);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onAddServiceRequested() {
        Intent i = new Intent(this, AddServiceActivity.class);
        startActivity(i);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onServiceSeleted(Service service) {
        // Refreshes the note header after a service is selected; does nothing before the note
        // fragment exists.
        if (noteFragment != null) {
            noteFragment.updateHeaderLabel();
        }
    }

    @Override
    public void onTutorialRequested() {
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.tutorial_grow_out, R.anim.fake_anim);
        // Services animation is switched off here, as it also is on shake and on selecting the
        // services page.
        if (servicesFragment != null) {
            servicesFragment.setDoAnimate(false);
        }
    }

    @Override
    public void onContactCustomerCareRequested() {
        // TODO implement me
    }

    @Override
    public void onFeedbackRequested() {
        // Opens the feedback page in whichever app handles ACTION_VIEW for that address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://android-beta.example/feedback"));
        startActivity(browserIntent);
    }

    @Override
    public void onAboutRequested() {
        // Like the tutorial, the about screen enters with its own animation while fake_anim is
        // used as this activity's exit.
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_up, R.anim.fake_anim);
    }

    private void goToNote() {
        // Animated scroll; onPageSelected then does the keyboard, header and edit-mode work.
        pager.setCurrentItem(POSITION_NOTE, true);
    }

    @Override
    public void shakeDetected() {
        // Let fragments know to not restore state i.e. NoteFragment
        if (noteFragment != null) {
            noteFragment.recreationPending();
        }

        // Let fragments know to not show animation
        if (servicesFragment != null) {
            servicesFragment.setDoAnimate(false);
        }
        VisualUtils.restartActivity(this, isActive);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tags are stored only when the note fragment exists; restoreFragments reads them back in
        // the next onCreate.
        if (noteFragment != null) {
            // for orientation changes and also for holding on to fragments 
            outState.putString("NoteFragmentTag", noteFragment.getTag());
            outState.putString("ServicesFragmentTag", servicesFragment.getTag());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Failures are only logged, so no last location is stored.
        LOG.error("Connection to Google failed.\n" + connectionResult.toString());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // The location is read only when fine location is already granted; this activity never
        // requests that permission, so otherwise LocationAccessor is not updated.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            // getLastLocation can return null, and that value is passed on as is.
            Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            LocationAccessor.setLastKnownLocation(lastKnownLocation);
        }

        else {

            LOG.debug("Location update failed. Location permission not granted.");

        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        LOG.info("Connection to Google suspended.");

    }

    @Override
    public void onBackPressed() {
        // On the note page back does the default handling, then resets the note after 300 ms; on
        // services it first closes an open help menu, otherwise it returns to the note page
        // instead of leaving.
        if (activePosition == POSITION_NOTE) {
            super.onBackPressed();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noteFragment.reset();
                }
            }, 300);
        } else if (servicesFragment != null && servicesFragment.isHelpMenuShowing()) {
            servicesFragment.toggleMenu(true);
        } else {
            goToNote();
        }
    }

    /**
     * Supplies the two pager fragments, creating each at most once and storing it in the
     * activity's fields so the rest of the activity can call it; any position other than 0 or 1
     * throws.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case POSITION_NOTE:
                    if (noteFragment == null) {
                        noteFragment = new NoteFragment();
                    }
                    fragment = noteFragment;
                    break;
                case POSITION_SERVICES:
                    if (servicesFragment == null) {
                        servicesFragment = new ServicesFragment();
                        servicesFragment.setListener(MainActivity.this);
                    }
                    fragment = servicesFragment;
                    break;
                default:
                    throw new IllegalStateException();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


}
