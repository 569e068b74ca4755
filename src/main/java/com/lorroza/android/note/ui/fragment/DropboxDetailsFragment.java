/*
 * Settings screen for one Dropbox account, looked up by the SERVICE_ID argument, whose switches
 * read from and write to the service depot. onViewCreated binds the views, loads the stored switch
 * values and only then attaches listeners. onResume refreshes the user name and the image-size
 * label each time the screen returns. Navigation, removal, finishing setup and the image-size
 * screen are handed to the host through Callbacks. Turning on location sending goes through a
 * runtime permission check whose result either stores the setting or switches it back off, and a
 * scroll listener drives a parallax effect on the header image and logo.
 */
package com.lorroza.android.note.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.DropboxService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ObservableScrollView;
import com.lorroza.android.note.ui.view.ParallaxImageView;

/**
 * Displays options for the provided {@link DropboxService}.
 */
public class DropboxDetailsFragment extends Fragment implements View.OnClickListener, RemoveAccountDialogFragment.RemoveAccountListener, CompoundButton.OnCheckedChangeListener, FragmentCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = DropboxDetailsFragment.class.getSimpleName();
    /**
     * Request code for the fine-location prompt, matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_PROMPT = 0;

    private Callbacks listener;

    private DropboxService service;

    private TextView imageSizeDescription;
    private TextView userFullName;
    private TextView userName;

    private View removeAccount;
    private ParallaxImageView heroImage;
    private ObservableScrollView scrollView;

    private ImageView logo;

    private Switch appendDate;
    private Switch filenameDate;
    private Switch optionDefault;
    private Switch sendLocation;

    private View imageSizeContainer;
    private TextView imageSize;
    private View upCaret;
    private View okMenu;
    private ImageView confirmIcn;
    /**
     * True when opened with the SETUP argument; only then is the confirm button shown.
     */
    private boolean setup;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private ServiceDepot serviceDepot = ServiceDepot.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = getArguments().getLong("SERVICE_ID");
        setup = getArguments().getBoolean("SETUP");
        // The cast expects the stored service with this id to be a DropboxService.
        service = (DropboxService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.details_dropbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);

        userFullName = (TextView) view.findViewById(R.id.dropbox_user_fullname);
        userName = (TextView) view.findViewById(R.id.dropbox_user_name);
        removeAccount = view.findViewById(R.id.option_remove_container);

        sendLocation = (Switch) view.findViewById(R.id.option_location_switch);
        filenameDate = (Switch) view.findViewById(R.id.option_filename_switch);
        appendDate = (Switch) view.findViewById(R.id.option_append_switch);
        optionDefault = (Switch) view.findViewById(R.id.option_default_switch);


        imageSizeContainer = view.findViewById(R.id.option_image_size_container);
        imageSize = (TextView) view.findViewById(R.id.option_image_size);
        imageSizeDescription = (TextView) view.findViewById(R.id.option_image_size_description);


        heroImage = (ParallaxImageView) view.findViewById(R.id.dropbox_hero_image);
        logo = (ImageView) view.findViewById(R.id.logo);
        upCaret = view.findViewById(R.id.upCaret);
        okMenu = view.findViewById(R.id.editMenu);
        confirmIcn = (ImageView) view.findViewById(R.id.edit);

        // Stored values are applied before the checked-change listeners below are attached, so
        // restoring them does not write back to the depot or trigger a permission prompt.
        initFromServiceDepot();

        // Shows the cached name or a placeholder right away; onResume replaces it through
        // initUsername.
        userFullName.setText(getUsername().toUpperCase());
        userName.setText(getUsername());

        removeAccount.setOnClickListener(this);
        upCaret.setOnClickListener(this);
        okMenu.setOnClickListener(this);
        imageSizeContainer.setOnClickListener(this);
        sendLocation.setOnCheckedChangeListener(this);
        filenameDate.setOnCheckedChangeListener(this);
        appendDate.setOnCheckedChangeListener(this);
        optionDefault.setOnCheckedChangeListener(this);

        // When the activity's intent carries REMOVE_ACCOUNT_DIALOG as true, the remove-account
        // dialog is shown again as soon as the view exists.
        if (getActivity().getIntent().getBooleanExtra("REMOVE_ACCOUNT_DIALOG", false)) {
            showRemoveAccountDialog();
        }

        initScrollView();
        initMenu();
    }

    /**
     * Sets the right button for the menu
     */
    private void initMenu() {
        if (setup) {
            okMenu.setVisibility(View.VISIBLE);
        } else {
            okMenu.setVisibility(View.GONE);
        }
        VisualUtils.setEditIcon(themeManager, confirmIcn, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        initUsername();
        initImageSize();
    }

    private void initImageSize() {
        imageSizeDescription.setText(service.getImageSize().getSizeName());
    }

    /**
     * Sets the correct user name on the paralax section.
     */
    private void initUsername() {
        String username = service.getUserName();
        // With a known name, the labels show it directly. Otherwise both labels show the loading
        // text and the service is asked to fetch the user. Its callback runs this method again, so
        // the labels update once a name is available.
        if (!TextUtils.isEmpty(username)) {
            userFullName.setText(username.toUpperCase());
            userName.setText(username);
        } else {
            userFullName.setText(R.string.loading);
            userName.setText(R.string.loading);
            service.tryToGetUser(new DropboxService.CallBacks() {
                @Override
                public void onUserFetched(String username) {
                    initUsername();
                }
            });
        }
    }

    /**
     * Load switches etc. from the stored values rather then static values.
     */
    private void initFromServiceDepot() {
        sendLocation.setChecked(serviceDepot.getSendLocation(service));
        filenameDate.setChecked(serviceDepot.getFilenameDate(service));
        appendDate.setChecked(serviceDepot.getAppendDate(service));
        optionDefault.setChecked(serviceDepot.isDefault(service));
    }

    private String getUsername() {
        String username = service.getUserName();
        // Placeholder used only for the first fill in onViewCreated; onResume overwrites it with
        // the localized loading text or the real name.
        if (TextUtils.isEmpty(username)) {
            username = "LOADING...";
        }
        return username;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity against the fields bound in onViewCreated; clicks on
        // any other view are ignored.
        if (view == removeAccount) {
            showRemoveAccountDialog();
        } else if (view == upCaret) {
            listener.onBackPressed();
        } else if (view == okMenu) {
            listener.onEditingDone();
        } else if (view == imageSizeContainer) {
            listener.onImageSizeDetailsRequested(service);
        }
    }

    private void showRemoveAccountDialog() {
        RemoveAccountDialogFragment.showRemoveAccountDialog(this, getActivity());
    }

    @Override
    public void onRemoveSelected() {
        listener.onRemoveService(service);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == sendLocation) {
            // When permission is missing, turning the switch on is not stored yet, and the value
            // is saved only after a grant. Turning it off is stored at once.
            if (isChecked) {
                checkForLocationPermissionAndSetLocationToTrue();
            } else {
                serviceDepot.setSendLocation(service, false);
            }
        } else if (compoundButton == filenameDate) {
            serviceDepot.setFilenameDate(service, isChecked);
        } else if (compoundButton == appendDate) {
            serviceDepot.setAppendDate(service, isChecked);
        } else if (compoundButton == optionDefault) {
            serviceDepot.setDefault(service, isChecked);
        }
    }

    private void checkForLocationPermissionAndSetLocationToTrue() {
        // With the permission already held, the setting is saved directly. Otherwise the system
        // prompt is shown and onRequestPermissionsResult finishes the job.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            serviceDepot.setSendLocation(service, true);
        } else {
            FragmentCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_PROMPT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_PROMPT:
                // On a denial or an empty result, the switch is set back to off, which fires
                // onCheckedChanged with false and so stores false in the depot; a toast then
                // explains why.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    serviceDepot.setSendLocation(service, true);
                } else {
                    sendLocation.setChecked(false);
                    Toast.makeText(getActivity(), R.string.need_location_permission, Toast.LENGTH_LONG).show();
                }
        }
    }


    /**
     * Starts the parallax effect on the scroll view.
     */
    private void initScrollView() {
        scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(int yDiff, int total) {
                // Example: a scroll delta of 30 moves the logo by 15 px, while the hero image is
                // offset by the full current scroll position.
                int yShift = yDiff / 2;
                int verticalY = scrollView.getScrollY();
                heroImage.setyOffset(verticalY);
                logo.setTranslationY(yShift);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The scroll listener is attached again after a configuration change.
        initScrollView();
    }

    /**
     * Sets the callback listener for this fragment.
     */
    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Available callbacks for this fragment
     */
    public interface Callbacks {

        /**
         * Let the listener know the remove button was pressed
         */
        void onRemoveService(Service service);

        /**
         * Let listener know the back button was pressed
         */
        void onBackPressed();

        /**
         * Let listener know the edit flow is finished
         */
        void onEditingDone();

        /**
         * Let the listener know the user wants to change the image size
         */
        void onImageSizeDetailsRequested(Service service);

    }
}
