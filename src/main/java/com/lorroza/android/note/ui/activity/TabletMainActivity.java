/*
 * Runs a tablet screen that pairs a note editor with a side container of service-settings screens,
 * putting one fragment at a time into R.id.service_container as the user moves between the service
 * list, adding a service, each service's details and their sub-screens. Each show method records
 * the screen's tag in activeFragmentTag, passes activeServiceId to the new fragment as its
 * SERVICE_ID argument and attaches a new inner handler, whose callbacks call the next show method.
 * Both values are saved to preferences in onStop and read back in onCreate when the framework
 * restores the activity. A shake instead writes them, plus whether the container is open, into the
 * intent before a restart, and setProperFragment rebuilds that screen from the extras.
 * Authentication results from the authenticator, the Evernote login fragment and activity results
 * lead to serviceConnected, which opens the new service's details in setup mode.
 */
package com.lorroza.android.note.ui.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.business.ShakeManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.MainContainerClosedEvent;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceRemover;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.auth.GoogleDriveAuthenticator;
import com.lorroza.android.note.ui.auth.ServiceAuthenticator;
import com.lorroza.android.note.ui.fragment.AddServiceFragment;
import com.lorroza.android.note.ui.fragment.ConnectServiceFailedDialogFragment;
import com.lorroza.android.note.ui.fragment.DropboxDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailBodyDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailFromAddressDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailServiceConfigFragment;
import com.lorroza.android.note.ui.fragment.EmailSubjectLineDetailsFragment;
import com.lorroza.android.note.ui.fragment.EvernoteDetailsFragment;
import com.lorroza.android.note.ui.fragment.EvernoteNotebookListFragment;
import com.lorroza.android.note.ui.fragment.EvernoteTitleChooserFragment;
import com.lorroza.android.note.ui.fragment.GoogleDriveDetailsFragment;
import com.lorroza.android.note.ui.fragment.ImageSizeChooserFragment;
import com.lorroza.android.note.ui.fragment.NoteFragment;
import com.lorroza.android.note.ui.fragment.ServicesFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceBlogChooserFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceDetailsFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceLoginFragment;
import com.lorroza.android.note.ui.fragment.SquarespacePublishTypeChooserFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceSiteChooserFragment;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.MainContainerView;
import com.lorroza.android.note.util.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Implements the shake listener, the Evernote login result callback and both GoogleApiClient
 * listener interfaces, so all of those callbacks are delivered straight to this activity.
 */
public class TabletMainActivity extends TopAuthActivity implements ShakeManager.ShakeDetectListener, EvernoteLoginFragment.ResultCallback, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Used only for Google API connection failures, suspensions and a missing location permission.
     */
    private static final Logger LOG = new Logger(TabletMainActivity.class);

    /**
     * Intent extra written by shakeDetected that records whether the main container was open;
     * onCreate passes it to the container's init, and it defaults to closed when absent.
     */
    private static final String OPENED = "OPENED";
    /**
     * This key and ACTIVE_SERVICE_ID are intent extras written by shakeDetected and read back by
     * setProperFragment once the activity has been recreated.
     */
    private static final String ACTIVE_FRAGMENT_TAG = "ACTIVE_FRAGMENT_TAG";
    private static final String ACTIVE_SERVICE_ID = "ACTIVE_SERVICE_ID";

    private static final String DETAILS_TAG = "details";
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it to run
     * initStorageAccessor again.
     */
    private static final int REQUEST_CODE_STORAGE_ACCESSOR = 63;

    /**
     * Id of the service whose screens are open. Each show method copies it into the SERVICE_ID
     * argument, so callers must set it before showing a screen. It is set to -1 when an add flow
     * starts or when the intent lacks the extra.
     */
    private long activeServiceId;

    /**
     * Built in onCreate with enableAutoManage, so the client connects and disconnects with this
     * activity's start and stop; onConnected uses it to read the last location.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * These shared instances are fetched once, when the activity object is constructed.
     */
    private final ShakeManager shakeManager = BusinessDepot.get().shakeManager;
    private final ServiceAuthenticator authenticator = ServiceAuthenticator.getInstance();
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
    private final ServiceDepot serviceDepot = ServiceDepot.getInstance();
    /**
     * Tag of the fragment now in the service container. Every show method overwrites it, onStop
     * saves it, and the restore and restart paths use it to decide which screen to rebuild or
     * reattach. It starts as the services list.
     */
    private String activeFragmentTag = ServicesFragment.TAG;
    /**
     * True between onResume and onPause; handed to VisualUtils.restartActivity when a shake is
     * detected.
     */
    private boolean isActive;
    private MainContainerView mainContainerView;
    /**
     * Holds the ServicesFragment this activity created most recently; each return to the list
     * creates a new instance and replaces this reference.
     */
    private ServicesFragment servicesFragment;
    private NoteFragment noteFragment;
    /**
     * The bus is registered only between onResume and onPause, so bus events reach
     * on(MainContainerClosedEvent) only while the activity is resumed.
     */
    private Bus bus = BusProvider.getBus();

    /**
     * Sets the theme before the layout is inflated, builds or reattaches the fragments, registers
     * for shakes, builds the location client and prepares storage access.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Load the user's selected theme.
        VisualUtils.setSelectedTheme(this, themeManager);

        setContentView(R.layout.tablet_main);
        mainContainerView = (MainContainerView) findViewById(R.id.tablet_main_container_view);
        // The container starts open only when a shake restart stored OPENED=true in the intent; a
        // normal launch has no such extra and starts closed.
        mainContainerView.init(this, getIntent().getBooleanExtra(OPENED, false));
        // On a fresh start setProperFragment overwrites this value from the intent, or with -1
        // when the extra is missing. On the restore path the saved value is kept and used by the
        // fragments that need it.
        activeServiceId = prefs.getActiveServiceId();

        // On a restore the framework re-adds the fragments itself, so only their listeners need
        // setting again. The restored instances come back without the handler objects set through
        // setListener. noteFragment is looked up again; servicesFragment stays null on this path,
        // which is why every use of it elsewhere checks for null first.
        if (instanceState==null){
            // The note fragment and the services list are added in one transaction. The list is
            // tagged with ServicesFragment.TAG so that a later lookup by tag finds it.
            noteFragment = new NoteFragment();
            servicesFragment = new ServicesFragment();
            servicesFragment.setListener(new ServicesCallbackHandler());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.note_fragment_container, noteFragment);
            ft.add(R.id.service_container, servicesFragment, ServicesFragment.TAG);
            ft.commit();
            // Runs after the initial add, so a screen saved by a shake restart replaces the list
            // that was just added to the same container. With no saved tag the list stays in
            // place.
            setProperFragment();
        }else{
            // The tag saved by onStop names the fragment that the framework restored into the
            // service container.
            activeFragmentTag = prefs.getActiveFragmentTag();
            noteFragment = (NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container);
            attachListenerToActiveFragment(activeFragmentTag);
        }
        // Added on every create and removed in onDestroy, or earlier in shakeDetected just before
        // the restart.
        shakeManager.addListener(this);
        // Passing this activity to enableAutoManage also makes it the handler for unresolved
        // connection failures. Connection results arrive in onConnected and onConnectionSuspended.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The application context supplies the cache directory, the files directory and the
        // content resolver for the storage accessor.
        initStorageAccessor(getApplicationContext());
    }

    /**
     * Marks the activity as active, finishes any pending DROPBOX authentication, sets the keyboard
     * state to match the container and subscribes to the bus.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive= true;
        // Checked on every resume for the DROPBOX type. A completed authorization reaches
        // serviceConnected through a new AuthenticatonListener.
        ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.DROPBOX, new AuthenticatonListener());
        // Focus goes to the note only while the container is closed. With the container open, the
        // keyboard is hidden instead.
        if (!mainContainerView.isOpened() && noteFragment != null) {
            noteFragment.requestKeyboard();
        } else {
            VisualUtils.hideKeyboard(mainContainerView.findFocus(), this);
        }
        // Registration here is matched by the unregister in onPause, so the subscription lasts
        // only while the activity is resumed.
        bus.register(this);
    }

    /**
     * Clears isActive, so a shake that arrives while the activity is paused passes false to
     * restartActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        bus.unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shakeManager.removeListener(this);
    }

    /**
     * Hides the keyboard, then saves the current screen tag and service id before the superclass
     * stops. The restore branch of onCreate relies on these values to find the fragment the
     * framework re-added and reattach its listener.
     */
    @Override
    protected void onStop(){
        VisualUtils.hideKeyboard(mainContainerView.findFocus(), this);
        prefs.setActiveFragmentTag(activeFragmentTag);
        prefs.setActiveServiceId(activeServiceId);
        super.onStop();
    }

    /**
     * Initializes StorageAccessor once WRITE_EXTERNAL_STORAGE is granted; otherwise it requests
     * the permission, and onRequestPermissionsResult calls this method again after a grant. The
     * isInitialized check stops repeated calls, from each onCreate and each grant, from
     * initializing it a second time.
     */
    private void initStorageAccessor(Context context) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanatory toast appears only when the system says a rationale should be shown,
            // typically after an earlier denial; the permission request is made in both cases.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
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

    /**
     * Rebuilds the screen a shake restart stored in the intent extras. On a normal launch both
     * extras are missing: the tag reads as null, so it falls back to ServicesFragment.TAG, and
     * activeServiceId becomes -1.
     */
    private void setProperFragment(){

        activeFragmentTag = getIntent().getStringExtra(ACTIVE_FRAGMENT_TAG);
        activeServiceId = getIntent().getLongExtra(ACTIVE_SERVICE_ID,-1);

        // For example, a tag of EmailDetailsFragment.TAG with a stored id of 7 reopens that
        // service's email details, without animation and not in setup mode.
        if (!TextUtils.isEmpty(activeFragmentTag)){
            showFragmentByTag(activeFragmentTag);
        }else{
            activeFragmentTag = ServicesFragment.TAG;
        }
    }

    /**
     * Saves the screen state into this activity's own intent, which onCreate and setProperFragment
     * read back, and then restarts the activity.
     */
    @Override
    public void shakeDetected() {
        // Tells the note fragment that a recreation is coming and stops the services list from
        // running its animation when it is shown again.
        if (noteFragment != null) {
            noteFragment.recreationPending();
        }
        if (servicesFragment != null) {
            servicesFragment.setDoAnimate(false);
        }
        getIntent().putExtra(OPENED, mainContainerView.isOpened());
        getIntent().putExtra(ACTIVE_SERVICE_ID, activeServiceId);
        getIntent().putExtra(ACTIVE_FRAGMENT_TAG, activeFragmentTag);
        // The listener is removed before the restart so this instance no longer responds to
        // shakes; the new instance registers its own in onCreate.
        shakeManager.removeListener(this);
        VisualUtils.restartActivity(this, isActive);
    }

    /**
     * Handles the two Google Drive request codes. Both finish authentication only on RESULT_OK, so
     * a cancelled account picker or a declined authorization ends the flow without connecting a
     * service.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GoogleDriveAuthenticator.PICK_ACCOUNT_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The chosen account name is stored as a temporary preference before
                    // authentication is finished for GOOGLEDRIVE.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    prefs.setGoogleDriveAccountTempName(accountName);
                    ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.GOOGLEDRIVE,
                            new AuthenticatonListener());
                }
                break;
            case GoogleDriveAuthenticator.AUTHORIZATION_REQUEST:
                if (resultCode == RESULT_OK) {
                    ServiceAuthenticator.getInstance().finishAuthentication(this, ServiceType.GOOGLEDRIVE,
                            new AuthenticatonListener());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the storage request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_ACCESSOR: {
                // An empty grantResults array, which the platform returns when a request is
                // interrupted, counts as a denial and shows the toast. After a grant,
                // initStorageAccessor runs again and now reaches its initialize branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initStorageAccessor(getApplication());
                } else {
                    Toast.makeText(this, R.string.need_storage_permission_for_storage_accessor, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shared end point of the connect paths, reached from onLoginFinished and from
     * AuthenticatonListener. It makes the new service active and opens its details screen sliding
     * forward with isSetup=true. A type outside the five cases updates only activeServiceId.
     */
    private void serviceConnected(Service service){
        activeServiceId = service.getId();
        switch (service.getServiceType()){

            case EMAIL:
                showEmailDetails(true, true, true);
                break;
            case SQUARESPACE:
                showSquarespaceDetails(true, true, true);
                break;
            case GOOGLEDRIVE:
                showGoogleDriveDetails(true,true,true);
                break;
            case EVERNOTE:
                showEvernoteDetails(true,true,true);
                break;
            case DROPBOX:
                showDropboxDetails(true, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful login creates an EVERNOTE service; an unsuccessful one does nothing here.
     */
    @Override
    public void onLoginFinished(boolean successful) {
        if (successful) {
            Service service = serviceDepot.createService(ServiceType.EVERNOTE);

            try {
                service.initialize(this);
            } catch (ServiceInitializationFailedException e) {
                // The toast fills the service's text representation into the error format string,
                // and execution then goes on to serviceConnected for the service that was created.
                Toast.makeText(this, String.format(getString(R.string.service_error_description),
                        service.getServiceType().getTextRepresentation()),
                        Toast.LENGTH_LONG).show();
            }
            serviceConnected(service);
        }
    }

    /**
     * Failures are only logged, so LocationAccessor keeps whatever location it held before.
     */
    @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LOG.error("Connection to Google failed.\n" + connectionResult.toString());
    }

    /**
     * With fine-location permission, the last location from the fused provider is stored in
     * LocationAccessor. That location can be null when the provider has no recent fix, and the
     * value is stored as is.
     */
    @Override public void onConnected(@Nullable Bundle bundle) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            LocationAccessor.setLastKnownLocation(lastLocation);
        } else {
            LOG.debug("Location update failed. Location permission not granted.");
        }
    }

    /**
     * Only logged.
     */
    @Override public void onConnectionSuspended(int i) {
        LOG.info("Connection to Google suspended.");
    }

    /**
     * Replaces the service container with a new AddServiceFragment. When doAnimate is true,
     * forwardAnim selects the *_left animators and false selects the *_right ones. When doAnimate
     * is false the swap happens without custom animations, which is how showFragmentByTag rebuilds
     * it.
     */
    private void showAddService(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = AddServiceFragment.TAG;
        AddServiceFragment addServiceFragment = new AddServiceFragment();
        addServiceFragment.setListener(new AddServiceCallbackHandler());

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){

                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
                ft.replace(R.id.service_container,addServiceFragment,AddServiceFragment.TAG);
                ft.commit();
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
                ft.replace(R.id.service_container,addServiceFragment,AddServiceFragment.TAG);
                ft.commit();
            }
        }else{
            ft.replace(R.id.service_container,addServiceFragment,AddServiceFragment.TAG);
            ft.commit();
        }
    }

    /**
     * Pattern shared by the five details screens: the fragment receives SERVICE_ID=activeServiceId
     * and SETUP=isSetup, gets a new handler, and replaces the container's content under its own
     * tag, which attachListenerToActiveFragment looks up later. isSetup is true on the connect
     * paths and whenever the image size chooser passes true back.
     */
    private void showEmailDetails(boolean forwardAnim, boolean doAnimate, boolean isSetup){
        activeFragmentTag = EmailDetailsFragment.TAG;
        Bundle bundle = new Bundle();
        // Arguments are attached before the commit, so they stay with the fragment when the
        // framework recreates it, unlike the listener.
        bundle.putLong("SERVICE_ID", activeServiceId);
        bundle.putBoolean("SETUP", isSetup);

        EmailDetailsFragment emailFragment = new EmailDetailsFragment();
        emailFragment.setArguments(bundle);
        emailFragment.setListener(new EmailDetailsCallbackHandler());

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,emailFragment,EmailDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same arguments and animation scheme as showEmailDetails, hosting DropboxDetailsFragment; it
     * is opened for DROPBOX services from serviceConnected, the services list and the image size
     * chooser.
     */
    private void showDropboxDetails(boolean forwardAnim, boolean doAnimate, boolean isSetup) {
        activeFragmentTag = DropboxDetailsFragment.TAG;

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        bundle.putBoolean("SETUP", isSetup);
        DropboxDetailsFragment dropboxFragment = new DropboxDetailsFragment();
        dropboxFragment.setListener(new DropboxDetailsCallbackHandler());
        dropboxFragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container, dropboxFragment, DropboxDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same scheme as showEmailDetails for EvernoteDetailsFragment. Its notebook list and title
     * chooser sub-screens both return here with isSetup=false.
     */
    private void showEvernoteDetails(boolean forwardAnim, boolean doAnimate, boolean isSetup) {
        activeFragmentTag = EvernoteDetailsFragment.TAG;

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        bundle.putBoolean("SETUP", isSetup);
        EvernoteDetailsFragment evernoteFragment = new EvernoteDetailsFragment();
        evernoteFragment.setListener(new EvernoteDetailsCallbackHandler());
        evernoteFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate) {
            if (forwardAnim) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
            } else {
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
            }
        }

        ft.replace(R.id.service_container, evernoteFragment, EvernoteDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same scheme as showEmailDetails for SquarespaceDetailsFragment. The site chooser opens it in
     * setup mode, while the blog and publish type choosers return to it with isSetup=false.
     */
    private void showSquarespaceDetails(boolean forwardAnim, boolean doAnimate, boolean isSetup){
        activeFragmentTag = SquarespaceDetailsFragment.TAG;

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        bundle.putBoolean("SETUP", isSetup);
        SquarespaceDetailsFragment squarespaceFragment = new SquarespaceDetailsFragment();
        squarespaceFragment.setListener(new SquarespaceDetailsCallbackHandler());
        squarespaceFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,squarespaceFragment,SquarespaceDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same scheme as showEmailDetails for GoogleDriveDetailsFragment; it is opened for GOOGLEDRIVE
     * services by serviceConnected, the services list and the image size chooser.
     */
    private void showGoogleDriveDetails(boolean forwardAnim, boolean doAnimate, boolean isSetup){
        activeFragmentTag = GoogleDriveDetailsFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        bundle.putBoolean("SETUP", isSetup);
        GoogleDriveDetailsFragment googleDriveDetailsFragment = new GoogleDriveDetailsFragment();
        googleDriveDetailsFragment.setListener(new GoogleDriveDetailsCallbackHandler());
        googleDriveDetailsFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,googleDriveDetailsFragment,GoogleDriveDetailsFragment.TAG);
        ft.commit();

    }

    /**
     * Sub-screens receive only SERVICE_ID, with no SETUP flag. This one is reached from AddService
     * right after activeServiceId was reset to -1, so it receives -1 until it reports a created
     * service through onServiceDetailsRequested.
     */
    private void showEmailServiceConfig(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = EmailServiceConfigFragment.TAG;

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        EmailServiceConfigFragment serviceConfigFragment = new EmailServiceConfigFragment();
        serviceConfigFragment.setListener(new EmailServiceConfigCallbackHandler());
        serviceConfigFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate) {
            if (forwardAnim) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
            } else {
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container, serviceConfigFragment, EmailServiceConfigFragment.TAG);
        ft.commit();
    }

    /**
     * Opened from the email details screen after its handler has stored the service id. Going back
     * returns to email details with isSetup=false.
     */
    private void showEmailSubjectLineDetails(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = EmailSubjectLineDetailsFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        EmailSubjectLineDetailsFragment emailSubjectLineDetailsFragment = new EmailSubjectLineDetailsFragment();
        emailSubjectLineDetailsFragment.setListener(new EmailSubjectLineDetailsCallbackHandler());
        emailSubjectLineDetailsFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,emailSubjectLineDetailsFragment,EmailSubjectLineDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same route as the subject line screen: opened from email details, and back returns there
     * with isSetup=false.
     */
    private void showEmailFromAddressDetails(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = EmailFromAddressDetailsFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        EmailFromAddressDetailsFragment emailFromAddressDetailsFragment = new EmailFromAddressDetailsFragment();
        emailFromAddressDetailsFragment.setListener(new EmailFromAddressDetailsCallbackHandler());
        emailFromAddressDetailsFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container, emailFromAddressDetailsFragment, EmailFromAddressDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Same route as the other email sub-screens, with the email body screen in the container.
     */
    private void showEmailBodyDetails(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = EmailBodyDetailsFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        EmailBodyDetailsFragment emailBodyDetailsFragment = new EmailBodyDetailsFragment();
        emailBodyDetailsFragment.setListener(new EmailBodyDetailsCallbackHandler());
        emailBodyDetailsFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,emailBodyDetailsFragment, EmailBodyDetailsFragment.TAG);
        ft.commit();
    }

    /**
     * Reached from AddService, where activeServiceId is -1, and from the details screen's site
     * request, where activeServiceId still holds the id last given to that details screen.
     */
    private void showSquarespaceLogin(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = SquarespaceLoginFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        SquarespaceLoginFragment squarespaceLoginFragment = new SquarespaceLoginFragment();
        squarespaceLoginFragment.setListener(new SquarespaceLoginCallbackHandler());
        squarespaceLoginFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }

        ft.replace(R.id.service_container,squarespaceLoginFragment,SquarespaceLoginFragment.TAG);
        ft.commit();
    }

    /**
     * Opened after the login screen reports a service. Choosing a site opens the details screen in
     * setup mode, and going back returns to the login screen.
     */
    private void showSquarespaceSiteChooser(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = SquarespaceSiteChooserFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        SquarespaceSiteChooserFragment squarespaceSiteChooserFragment = new SquarespaceSiteChooserFragment();
        squarespaceSiteChooserFragment.setListener(new SquarespaceSiteChooserCallbackHandler());
        squarespaceSiteChooserFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,squarespaceSiteChooserFragment,SquarespaceSiteChooserFragment.TAG);
        ft.commit();
    }

    /**
     * Opened from the details screen after the service id is stored; going back returns to details
     * with isSetup=false.
     */
    private void showSquarespaceBlogChooser(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = SquarespaceBlogChooserFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        SquarespaceBlogChooserFragment squarespaceBlogChooserFragment = new SquarespaceBlogChooserFragment();
        squarespaceBlogChooserFragment.setListener(new SquarespaceBlogChooserCallbackHandler());
        squarespaceBlogChooserFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,squarespaceBlogChooserFragment,SquarespaceBlogChooserFragment.TAG);
        ft.commit();
    }

    /**
     * Gets SERVICE_ID from whatever activeServiceId holds when it is called; going back returns to
     * the details screen.
     */
    private void showSquarespacePublishTypeChooser(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = SquarespacePublishTypeChooserFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        SquarespacePublishTypeChooserFragment squarespacePublishTypeChooserFragment= new SquarespacePublishTypeChooserFragment();
        squarespacePublishTypeChooserFragment.setListener(new SquarespacePublishTypeChooserCallbackHandler());
        squarespacePublishTypeChooserFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,squarespacePublishTypeChooserFragment,SquarespacePublishTypeChooserFragment.TAG);
        ft.commit();
    }

    /**
     * Opened from the details screen after its handler stores the service id; going back returns
     * to those details with isSetup=false.
     */
    private void showEvernoteNotebookList(boolean forwardAnim, boolean doAnimate){
        activeFragmentTag = EvernoteNotebookListFragment.TAG;
        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        EvernoteNotebookListFragment evernoteNotebookListFragment = new EvernoteNotebookListFragment();
        evernoteNotebookListFragment.setListener(new EvernoteNotebookListCallbackHandler());
        evernoteNotebookListFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (doAnimate){
            if (forwardAnim){
                ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_left);
            }else{
                ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container,evernoteNotebookListFragment,EvernoteNotebookListFragment.TAG);
        ft.commit();
    }

    /**
     * Opened from the details screen for a custom title, with activeServiceId set first; its back
     * handler hides the keyboard before returning.
     */
    private void showEvernoteTitleChooser(boolean forwardAnim, boolean doAnimate) {
        activeFragmentTag = EvernoteTitleChooserFragment.TAG;

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);

        EvernoteTitleChooserFragment evernoteTitleChooserFragment = new EvernoteTitleChooserFragment();
        evernoteTitleChooserFragment.setListener(new EvernoteTitleChooserCallbackHandler());
        evernoteTitleChooserFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (doAnimate) {
            if (forwardAnim) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
            } else {
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container, evernoteTitleChooserFragment, EvernoteTitleChooserFragment.TAG);
        ft.commit();
    }

    /**
     * Creates a new list instance and replaces the servicesFragment reference with it, so later
     * null checks and calls reach the visible list. Custom animators are set only when forwardAnim
     * is false, which every caller here passes.
     */
    private void showServicesFragment(boolean forwardAnim, boolean doAnimate){

        activeFragmentTag = ServicesFragment.TAG;

        servicesFragment = new ServicesFragment();
        servicesFragment.setListener(new ServicesCallbackHandler());
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (!forwardAnim){
            ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);
        }
        ft.replace(R.id.service_container,servicesFragment,ServicesFragment.TAG);
        ft.commit();
    }

    /**
     * Used only by AddService's back callback; it matches showServicesFragment with the backward
     * *_right slide applied.
     */
    private void showServicesFragmentFromAddService(){

        activeFragmentTag = ServicesFragment.TAG;

        servicesFragment = new ServicesFragment();
        servicesFragment.setListener(new ServicesCallbackHandler());
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_right);

        ft.replace(R.id.service_container,servicesFragment,ServicesFragment.TAG);
        ft.commit();
    }

    /**
     * Unlike the other show methods, it takes the service id as a parameter and makes it active
     * before building the arguments. Note that the parameter order is doAnim, then forwardAnim,
     * the reverse of its sibling methods.
     */
    private void showImageSizeChooserFragment(long serviceId, boolean doAnim, boolean forwardAnim) {
        activeServiceId = serviceId;

        activeFragmentTag = ImageSizeChooserFragment.TAG;
        ImageSizeChooserFragment imageSizeChooserFragment = new ImageSizeChooserFragment();
        imageSizeChooserFragment.setListener(new ImageSizeChooserCallbackHandler());

        Bundle bundle = new Bundle();
        bundle.putLong("SERVICE_ID", activeServiceId);
        imageSizeChooserFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (doAnim) {
            if (forwardAnim) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left);
            } else {
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
            }
        }
        ft.replace(R.id.service_container, imageSizeChooserFragment, ImageSizeChooserFragment.TAG);
        ft.commit();
    }

    /**
     * Show fragment including its arguments given by fragment's tag
     */
    private void showFragmentByTag(String activeFragmentTag){

        // Each screen is rebuilt moving forward, with no animation and with isSetup=false, so a
        // details screen saved during setup comes back in normal mode. ServicesFragment.TAG and
        // unknown tags match no branch, which leaves the list added in onCreate on screen.
        if (activeFragmentTag.equals(DropboxDetailsFragment.TAG)){
           showDropboxDetails(true,false,false);
        }else if (activeFragmentTag.equals(EmailDetailsFragment.TAG)){
            showEmailDetails(true,false,false);
        }else if (activeFragmentTag.equals(EvernoteDetailsFragment.TAG)){
            showEvernoteDetails(true,false,false);
        }else if (activeFragmentTag.equals(GoogleDriveDetailsFragment.TAG)){
            showGoogleDriveDetails(true,false,false);
        }else if (activeFragmentTag.equals(SquarespaceDetailsFragment.TAG)){
            showSquarespaceDetails(true, false, false);
        }else if (activeFragmentTag.equals(EvernoteNotebookListFragment.TAG)){
            showEvernoteNotebookList(true, false);
        }else if (activeFragmentTag.equals(SquarespacePublishTypeChooserFragment.TAG)){
            showSquarespacePublishTypeChooser(true, false);
        }else if (activeFragmentTag.equals(SquarespaceBlogChooserFragment.TAG)){
            showSquarespaceBlogChooser(true, false);
        }else if (activeFragmentTag.equals(SquarespaceSiteChooserFragment.TAG)){
            showSquarespaceSiteChooser(true, false);
        }else if (activeFragmentTag.equals(SquarespaceLoginFragment.TAG)){
            showSquarespaceLogin(true, false);
        }else if (activeFragmentTag.equals(EmailSubjectLineDetailsFragment.TAG)){
            showEmailSubjectLineDetails(true, false);
        }else if (activeFragmentTag.equals(EmailFromAddressDetailsFragment.TAG)){
            showEmailFromAddressDetails(true, false);
        }else if (activeFragmentTag.equals(EmailBodyDetailsFragment.TAG)){
            showEmailBodyDetails(true, false);
        }else if (activeFragmentTag.equals(EmailServiceConfigFragment.TAG)){
            showEmailServiceConfig(true, false);
        }else if (activeFragmentTag.equals(AddServiceFragment.TAG)){
            showAddService(true, false);
        }else if (activeFragmentTag.equals(EvernoteTitleChooserFragment.TAG)) {
            showEvernoteTitleChooser(true, false);
        }else if (activeFragmentTag.equals(ImageSizeChooserFragment.TAG)) {
            // Uses the activeServiceId that setProperFragment just read from the intent.
            showImageSizeChooserFragment(activeServiceId, false, true);
        }
    }

    /**
     * Attach callback listeners to active (visible) fragment after activity recreation
     */
    public void attachListenerToActiveFragment(String activeFragmentTag){

        // Each branch looks the fragment up by the same tag its show method used in replace.
        // Unlike showFragmentByTag, this also handles ServicesFragment.TAG, the default tag that
        // onStop saves. An unknown tag attaches nothing.
        if (activeFragmentTag.equals(DropboxDetailsFragment.TAG)){
            DropboxDetailsFragment dropboxFragment = (DropboxDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            dropboxFragment.setListener(new DropboxDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EmailDetailsFragment.TAG)){
            EmailDetailsFragment emailFragment = (EmailDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            emailFragment.setListener(new EmailDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EvernoteDetailsFragment.TAG)){
            EvernoteDetailsFragment evernoteFragment = (EvernoteDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            evernoteFragment.setListener(new EvernoteDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(GoogleDriveDetailsFragment.TAG)){
            GoogleDriveDetailsFragment googleDriveDetailsFragment = (GoogleDriveDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            googleDriveDetailsFragment.setListener(new GoogleDriveDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(SquarespaceDetailsFragment.TAG)){
            SquarespaceDetailsFragment squarespaceDetailsFragment = (SquarespaceDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            squarespaceDetailsFragment.setListener(new SquarespaceDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EvernoteNotebookListFragment.TAG)){
            EvernoteNotebookListFragment evernoteNotebookList = (EvernoteNotebookListFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            evernoteNotebookList.setListener(new EvernoteNotebookListCallbackHandler());
        }else if (activeFragmentTag.equals(SquarespacePublishTypeChooserFragment.TAG)){
            SquarespacePublishTypeChooserFragment squarespacePublishTypeChooserFragment = (SquarespacePublishTypeChooserFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            squarespacePublishTypeChooserFragment.setListener(new SquarespacePublishTypeChooserCallbackHandler());
        }else if (activeFragmentTag.equals(SquarespaceBlogChooserFragment.TAG)){
            SquarespaceBlogChooserFragment squarespaceBlogChooserFragment = (SquarespaceBlogChooserFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            squarespaceBlogChooserFragment.setListener(new SquarespaceBlogChooserCallbackHandler());
        }else if (activeFragmentTag.equals(SquarespaceSiteChooserFragment.TAG)){
            SquarespaceSiteChooserFragment squarespaceSiteChooserFragment = (SquarespaceSiteChooserFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            squarespaceSiteChooserFragment.setListener(new SquarespaceSiteChooserCallbackHandler());
        }else if (activeFragmentTag.equals(SquarespaceLoginFragment.TAG)){
            SquarespaceLoginFragment squarespaceLoginFragment = (SquarespaceLoginFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            squarespaceLoginFragment.setListener(new SquarespaceLoginCallbackHandler());
        }else if (activeFragmentTag.equals(EmailSubjectLineDetailsFragment.TAG)){
            EmailSubjectLineDetailsFragment emailSubjectLineDetailsFragment = (EmailSubjectLineDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            emailSubjectLineDetailsFragment.setListener(new EmailSubjectLineDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EmailFromAddressDetailsFragment.TAG)){
            EmailFromAddressDetailsFragment emailFromAddressDetailsFragment = (EmailFromAddressDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            emailFromAddressDetailsFragment.setListener(new EmailFromAddressDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EmailBodyDetailsFragment.TAG)){
            EmailBodyDetailsFragment emailBodyDetailsFragment = (EmailBodyDetailsFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            emailBodyDetailsFragment.setListener(new EmailBodyDetailsCallbackHandler());
        }else if (activeFragmentTag.equals(EmailServiceConfigFragment.TAG)){
            EmailServiceConfigFragment emailServiceConfigFragment = (EmailServiceConfigFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            emailServiceConfigFragment.setListener(new EmailServiceConfigCallbackHandler());
        }else if (activeFragmentTag.equals(AddServiceFragment.TAG)){
            AddServiceFragment addServiceFragment = (AddServiceFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            addServiceFragment.setListener(new AddServiceCallbackHandler());
        }else if (activeFragmentTag.equals(ServicesFragment.TAG)){
            ServicesFragment servicesFragmnet = (ServicesFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            servicesFragmnet.setListener(new ServicesCallbackHandler());
        }else if (activeFragmentTag.equals(EvernoteTitleChooserFragment.TAG)) {
            EvernoteTitleChooserFragment evernoteTitleChooserFragment = (EvernoteTitleChooserFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            evernoteTitleChooserFragment.setListener(new EvernoteTitleChooserCallbackHandler());
        }else if (activeFragmentTag.equals(ImageSizeChooserFragment.TAG)) {
            ImageSizeChooserFragment imageSizeChooserFragment = (ImageSizeChooserFragment) getFragmentManager().findFragmentByTag(activeFragmentTag);
            imageSizeChooserFragment.setListener(new ImageSizeChooserCallbackHandler());
        }

    }

    /**
     * Back dismisses layers in order: an open help menu in the services list first, then the open
     * container. Only when the container is closed does the superclass back handling run.
     */
    @Override
    public void onBackPressed() {
        if (mainContainerView.isOpened()) {
            if (servicesFragment != null && servicesFragment.isHelpMenuShowing()) {
                servicesFragment.toggleMenu(true);
            } else {
                mainContainerView.close();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Delivered by the Otto bus while resumed. Once the container closes, focus and the keyboard
     * go back to the note, and the list this activity created leaves edit mode.
     */
    @Subscribe
    public void on(MainContainerClosedEvent event) {
        if (noteFragment != null) {
            noteFragment.requestKeyboard();
        }
        if (servicesFragment != null) {
            servicesFragment.leaveEditMode();
        }
    }

    /**
     * Routes the services list's callbacks. Details requests open the matching details screen in
     * non-setup mode, and menu entries start other activities.
     */
    private class ServicesCallbackHandler implements ServicesFragment.CallBacks{

        @Override
        public void onBackSelected() {
            mainContainerView.close();
        }

        @Override
        public void onServiceDetailsRequested(Service service) {

            // Set before the switch because every details method reads activeServiceId for its
            // SERVICE_ID argument. A type outside the five cases changes only the id.
            TabletMainActivity.this.activeServiceId = service.getId();

            switch (service.getServiceType()){
                case EMAIL:
                    showEmailDetails(true,true,false);
                    break;
                case SQUARESPACE:
                    showSquarespaceDetails(true,true,false);
                    break;
                case GOOGLEDRIVE:
                    showGoogleDriveDetails(true, true, false);
                    break;
                case EVERNOTE:
                    showEvernoteDetails(true,true,false);
                    break;
                case DROPBOX:
                    showDropboxDetails(true, true, false);
                    break;
            }
        }

        @Override
        public void onAddServiceRequested() {
            showAddService(true,true);
        }

        /**
         * Selecting a service only refreshes the note header; the container keeps its current
         * screen.
         */
        @Override
        public void onServiceSeleted(Service service) {
            if (noteFragment != null) {
                noteFragment.updateHeaderLabel();
            }
        }

        /**
         * Opens TutorialActivity with a fade transition.
         */
        @Override
        public void onTutorialRequested() {
            Intent intent = new Intent(TabletMainActivity.this, TutorialActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            //prevent servicesFragment from doing it's animation when shown after recreation
            if (servicesFragment != null) {
                servicesFragment.setDoAnimate(false);
            }
        }

        @Override
        public void onContactCustomerCareRequested() {

        }

        /**
         * Opens the feedback page with ACTION_VIEW, in whatever app handles that URI.
         */
        @Override
        public void onFeedbackRequested() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://beta.example/feedback"));
            startActivity(intent);
        }

        /**
         * Opens AboutActivity, sliding it up over this screen.
         */
        @Override
        public void onAboutRequested() {
            Intent intent = new Intent(TabletMainActivity.this, AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.fake_anim);
        }
    }

    /**
     * Handles the add-service screen: back returns to the list, and choosing a type starts that
     * type's connect flow.
     */
    private class AddServiceCallbackHandler implements AddServiceFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showServicesFragmentFromAddService();
        }

        @Override
        public void onStartAuthentication(ServiceType serviceType) {
            // Reset so screens in the add flow do not inherit the id of the service viewed last.
            // The real id arrives later with the connected service.
            activeServiceId = -1;

            // Don't prompt connect failure if only an email service is being added.
            if (!Utils.isNetworkAvailable(TabletMainActivity.this) && serviceType != ServiceType.EMAIL) {
                ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(TabletMainActivity.this, serviceType);
            } else {
                // EMAIL and SQUARESPACE are configured through in-app screens. Every other type
                // goes to the shared authenticator, and those results come back through onResume
                // (DROPBOX), onActivityResult (GOOGLEDRIVE) or onLoginFinished (EVERNOTE).
                if (serviceType == ServiceType.EMAIL){
                    showEmailServiceConfig(true,true);
                }else if (serviceType == ServiceType.SQUARESPACE){
                    showSquarespaceLogin(true,true);
                }else
                    authenticator.beginAuthentication(TabletMainActivity.this, serviceType);
            }

        }
    }

    /**
     * Handles the config screen of a new email service. Once it reports a service, the email
     * details open in setup mode; going back hides the keyboard and returns to AddService.
     */
    private class EmailServiceConfigCallbackHandler implements EmailServiceConfigFragment.Callbacks{

        @Override
        public void onServiceDetailsRequested(Service service) {
            activeServiceId = service.getId();
            showEmailDetails(true,true,true);
        }

        @Override
        public void onBackPressed() {
            VisualUtils.hideKeyboard(mainContainerView.findFocus(), TabletMainActivity.this);
            showAddService(false,true);
        }
    }

    /**
     * Back from the subject line screen returns to email details in non-setup mode.
     */
    private class EmailSubjectLineDetailsCallbackHandler implements EmailSubjectLineDetailsFragment.Callbacks{

        @Override
        public void onBackPressed() {
            // The keyboard is hidden after a 500 ms delay, while the other back handlers hide it
            // at once or not at all.
            VisualUtils.hideKeyboardDelayed(mainContainerView.findFocus(),TabletMainActivity.this, 500);
            showEmailDetails(false, true, false);
        }
    }

    /**
     * Back from the from-address screen returns to email details without touching the keyboard.
     */
    private class EmailFromAddressDetailsCallbackHandler implements EmailFromAddressDetailsFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showEmailDetails(false, true, false);
        }
    }

    /**
     * Back from the body screen returns to email details without touching the keyboard.
     */
    private class EmailBodyDetailsCallbackHandler implements EmailBodyDetailsFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showEmailDetails(false, true, false);
        }
    }

    /**
     * Each sub-screen request stores the reporting service's id first, since the sub-screen takes
     * its SERVICE_ID from activeServiceId.
     */
    private class EmailDetailsCallbackHandler implements EmailDetailsFragment.CallBacks{

        @Override
        public void onSubjectLineDetailsRequested(Service service) {
            activeServiceId = service.getId();
            showEmailSubjectLineDetails(true,true);
        }

        @Override
        public void onFromAddressDetailsRequested(Service service) {
            activeServiceId = service.getId();
            showEmailFromAddressDetails(true,true);
        }

        @Override
        public void onEmailBodyDetailsRequested(Service service) {
            activeServiceId = service.getId();
            showEmailBodyDetails(true,true);
        }

        /**
         * Back, removal and editing done all return to a new services list, sliding backward.
         */
        @Override
        public void onBackPressed() {
            showServicesFragment(false,true);
        }

        /**
         * Removal goes to ServiceRemover with this activity, and the list is shown as soon as that
         * call returns.
         */
        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(TabletMainActivity.this, service);
            showServicesFragment(false, true);
        }

        @Override
        public void onEditingDone() {
            showServicesFragment(false, true);
        }

        /**
         * showImageSizeChooserFragment stores the id itself, so no separate assignment is needed
         * here.
         */
        @Override
        public void onImageSizeDetailsRequested(Service service) {
            showImageSizeChooserFragment(service.getId(), true, true);
        }
    }

    /**
     * Evernote details callbacks: the notebook list and custom title screens are opened after the
     * service id is stored, and the other callbacks match the email details handler.
     */
    private class EvernoteDetailsCallbackHandler implements EvernoteDetailsFragment.Callbacks{
        @Override
        public void onNotebookListRequested(Service service) {
            activeServiceId = service.getId();
            showEvernoteNotebookList(true, true);
        }

        @Override
        public void onBackPressed() {
            showServicesFragment(false, true);
        }

        /**
         * Removal goes to ServiceRemover before the list is shown again, as for the other service
         * types.
         */
        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(TabletMainActivity.this, service);
            showServicesFragment(false, true);
        }

        @Override
        public void onEditingDone() {
            showServicesFragment(false, true);
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
            showImageSizeChooserFragment(service.getId(), true, true);
        }

        @Override
        public void onCustomTitleRequested(Service service) {
            activeServiceId = service.getId();
            showEvernoteTitleChooser(true, true);
        }
    }

    /**
     * Squarespace details callbacks. The blog chooser stores the service id first, while the
     * publish type chooser uses whatever activeServiceId already holds.
     */
    private class SquarespaceDetailsCallbackHandler implements SquarespaceDetailsFragment.Callbacks{

        @Override
        public void onBlogChooserRequested(Service service) {
            activeServiceId = service.getId();
            showSquarespaceBlogChooser(true,true);
        }

        @Override
        public void onPublishTypeChooserRequested(Service service) {
            showSquarespacePublishTypeChooser(true,true);
        }

        @Override
        public void onBackPressed() {
            showServicesFragment(false, true);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(TabletMainActivity.this, service);
            showServicesFragment(false, true);
        }

        @Override
        public void onEditingDone() {
            showServicesFragment(false, true);
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
            showImageSizeChooserFragment(service.getId(), true, true);
        }

        /**
         * A site request goes back to the login screen, which leads to the site chooser once it
         * reports a service.
         */
        @Override
        public void onSiteChooserRequested(Service service) {
            showSquarespaceLogin(true,true);
        }
    }

    /**
     * Google Drive details offer no sub-screens apart from the image size chooser; the other
     * callbacks return to the list.
     */
    private class GoogleDriveDetailsCallbackHandler implements GoogleDriveDetailsFragment.Callbacks {
        @Override
        public void onBackPressed() {
            showServicesFragment(false, true);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(TabletMainActivity.this , service);
            showServicesFragment(false, true);
        }

        @Override
        public void onEditingDone() {
            showServicesFragment(false, true);
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
            showImageSizeChooserFragment(service.getId(), true, true);
        }
    }

    /**
     * Back from the notebook list returns to Evernote details with isSetup=false.
     */
    private class EvernoteNotebookListCallbackHandler implements EvernoteNotebookListFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showEvernoteDetails(false, true, false);
        }
    }

    /**
     * Hides the keyboard using the container view itself rather than its focused child, then
     * returns to Evernote details.
     */
    private class EvernoteTitleChooserCallbackHandler implements EvernoteTitleChooserFragment.Callbacks {

        @Override
        public void onBackPressed() {
            VisualUtils.hideKeyboard(mainContainerView, TabletMainActivity.this);
            showEvernoteDetails(false, true, false);
        }
    }

    /**
     * Back from the blog chooser returns to Squarespace details in non-setup mode.
     */
    private class SquarespaceBlogChooserCallbackHandler implements SquarespaceBlogChooserFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showSquarespaceDetails(false, true, false);
        }
    }

    /**
     * Back from the publish type chooser returns to Squarespace details in non-setup mode.
     */
    private class SquarespacePublishTypeChooserCallbackHandler implements SquarespacePublishTypeChooserFragment.Callbacks{

        @Override
        public void onBackPressed() {
            showSquarespaceDetails(false, true, false);
        }
    }

    /**
     * The login screen reports the service, and its id becomes active before the site chooser is
     * built. Going back leaves the flow for AddService after hiding the keyboard.
     */
    private class SquarespaceLoginCallbackHandler implements SquarespaceLoginFragment.Callbacks {

        @Override
        public void onSiteChooserRequested(Service service) {
            activeServiceId = service.getId();
            showSquarespaceSiteChooser(true,true);
        }

        @Override public void onBackPressed() {

            VisualUtils.hideKeyboard(mainContainerView.findFocus(), TabletMainActivity.this);
            showAddService(false,true);
        }
    }

    /**
     * Choosing a site opens Squarespace details in setup mode for the reported service; going back
     * returns to the login screen.
     */
    private class SquarespaceSiteChooserCallbackHandler implements SquarespaceSiteChooserFragment.Callbacks{

        @Override
        public void onStartSquarespaceDetails(Service service) {
            activeServiceId = service.getId();
            showSquarespaceDetails(true,true,true);
        }

        @Override
        public void onBackPressed() {
            showSquarespaceLogin(false,true);
        }
    }

    /**
     * Dropbox details offer no sub-screens apart from the image size chooser; the other callbacks
     * return to the list.
     */
    private class DropboxDetailsCallbackHandler implements DropboxDetailsFragment.Callbacks {

        @Override
        public void onBackPressed() {
            showServicesFragment(false, true);
        }

        @Override
        public void onRemoveService(Service service) {
            ServiceRemover.getInstance().onRemoveSelected(TabletMainActivity.this, service);
            showServicesFragment(false, true);
        }

        @Override
        public void onEditingDone() {
            showServicesFragment(false, true);
        }

        @Override
        public void onImageSizeDetailsRequested(Service service) {
            showImageSizeChooserFragment(service.getId(), true, true);
        }
    }

    //call when service is connected
    private class AuthenticatonListener implements ServiceAuthenticator.Callbacks {
        /**
         * A new instance is passed to each finishAuthentication call, and a completed
         * authorization goes on to serviceConnected.
         */
        @Override
        public void onAuthorizationComplete(Service service) {
            serviceConnected(service);
        }

        @Override
        public void onAuthorizationFailed(ServiceType type) {

        }
    }

    /**
     * Back from the image size chooser returns to the details screen for the service's type,
     * sliding backward. It passes on the setup flag the chooser reports, so a flow still in setup
     * continues in setup mode.
     */
    private class ImageSizeChooserCallbackHandler implements ImageSizeChooserFragment.Callbacks {

        @Override
        public void onBackPressed(Service service, boolean setup) {
            // Stored before the switch so the details screen receives this service's id as
            // SERVICE_ID; a type outside the five cases changes only the id.
            activeServiceId = service.getId();

            switch (service.getServiceType()){
                case EMAIL:
                    showEmailDetails(false, true, setup);
                    break;
                case SQUARESPACE:
                    showSquarespaceDetails(false, true, setup);
                    break;
                case GOOGLEDRIVE:
                    showGoogleDriveDetails(false, true, setup);
                    break;
                case EVERNOTE:
                    showEvernoteDetails(false, true, setup);
                    break;
                case DROPBOX:
                    showDropboxDetails(false, true, setup);
                    break;
            }
        }
    }
}
