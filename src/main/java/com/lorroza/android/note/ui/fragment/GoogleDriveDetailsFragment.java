/*
 * Shows and edits the settings of one Google Drive service, looked up by the SERVICE_ID argument.
 * The switch states are read from ServiceDepot once the views exist, and each later toggle is
 * written straight back. Turning location on is the exception: it first checks the fine-location
 * permission and requests it if needed. Clicks on the back caret, the confirm menu and the image
 * size row, and a confirmed removal, are forwarded to the Callbacks set through setListener, so
 * setListener must run before the user can click. Scrolling moves the hero image and the logo for
 * a parallax effect.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.GoogleDriveService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ObservableScrollView;
import com.lorroza.android.note.ui.view.ParallaxImageView;

public class GoogleDriveDetailsFragment extends Fragment implements View.OnClickListener,
  RemoveAccountDialogFragment.RemoveAccountListener, CompoundButton.OnCheckedChangeListener,
  FragmentCompat.OnRequestPermissionsResultCallback {

  public static final String TAG = GoogleDriveDetailsFragment.class.getSimpleName();
  private static final Logger LOG = new Logger(GoogleDriveDetailsFragment.class);

  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult; a
   * result with any other code is ignored there.
   */
  private static final int LOCATION_PERMISSION_PROMPT = 0;

  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private ServiceDepot serviceDepot = ServiceDepot.getInstance();

  /**
   * Cast to GoogleDriveService in onCreate, so SERVICE_ID must belong to a Google Drive service or
   * the cast throws ClassCastException.
   */
  private GoogleDriveService service;
  private ParallaxImageView heroImage;
  private TextView userFullName;
  private TextView userName;
  private View removeAccount;
  private Switch sendLocation;
  private Switch filenameDate;
  private Switch appendDate;
  private Switch optionDefault;
  private ObservableScrollView scrollView;
  private ImageView logo;
  private View upCaret;
  private View okMenu;
  private ImageView confirmIcn;
  private View imageSizeContainer;
  private TextView imageSize;
  private TextView imageSizeDescription;
  private Callbacks listener;
  /**
   * Copied from the SETUP argument; when true, the confirm menu is shown.
   */
  private boolean setup;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bundle defaults apply to absent keys: a missing SERVICE_ID reads as 0 and a missing SETUP as
    // false.
    long id = getArguments().getLong("SERVICE_ID");
    setup = getArguments().getBoolean("SETUP");
    service = (GoogleDriveService) serviceDepot.getServiceById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.details_googledrive, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Init views
    scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
    userFullName = (TextView) view.findViewById(R.id.googledrive_user_fullname);
    userName = (TextView) view.findViewById(R.id.googledrive_user_name);
    removeAccount = view.findViewById(R.id.option_remove_container);
    sendLocation = (Switch) view.findViewById(R.id.option_location_switch);
    filenameDate = (Switch) view.findViewById(R.id.option_filename_switch);
    appendDate = (Switch) view.findViewById(R.id.option_append_switch);
    optionDefault = (Switch) view.findViewById(R.id.option_default_switch);
    heroImage = (ParallaxImageView) view.findViewById(R.id.googledrive_hero_image);
    logo = (ImageView) view.findViewById(R.id.logo);
    upCaret = view.findViewById(R.id.upCaret);
    okMenu = view.findViewById(R.id.editMenu);
    confirmIcn = (ImageView) view.findViewById(R.id.edit);
    imageSizeContainer = view.findViewById(R.id.option_image_size_container);
    imageSize = (TextView) view.findViewById(R.id.option_image_size);
    imageSizeDescription = (TextView) view.findViewById(R.id.option_image_size_description);

    // Setup the views with data
    initFromServiceDepot();
    // The same user name fills both labels, upper-cased in the first, e.g. "ann" shows as "ANN"
    // and "ann".
    userFullName.setText(service.getUserName().toUpperCase());
    userName.setText(service.getUserName());

    // Init listeners
    removeAccount.setOnClickListener(this);
    upCaret.setOnClickListener(this);
    okMenu.setOnClickListener(this);
    imageSizeContainer.setOnClickListener(this);
    sendLocation.setOnCheckedChangeListener(this);
    filenameDate.setOnCheckedChangeListener(this);
    appendDate.setOnCheckedChangeListener(this);
    optionDefault.setOnCheckedChangeListener(this);

    // Show remove account dialog again if it was showing before recreation
    if (getActivity().getIntent().getBooleanExtra("REMOVE_ACCOUNT_DIALOG", false)) {
      showRemoveAccountDialog();
    }

    initScrollView();
    initMenu();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshed on every resume rather than once in onViewCreated, so a size chosen on another
    // screen shows when this fragment comes back.
    initImageSize();
  }

  private void initImageSize() {
    imageSizeDescription.setText(service.getImageSize().getSizeName());
  }

  private void initMenu() {
    if (setup) {
      okMenu.setVisibility(View.VISIBLE);
    } else {
      okMenu.setVisibility(View.GONE);
    }

    VisualUtils.setEditIcon(themeManager, confirmIcn, true);
  }

  private void initFromServiceDepot() {
    sendLocation.setChecked(serviceDepot.getSendLocation(service));
    filenameDate.setChecked(serviceDepot.getFilenameDate(service));
    appendDate.setChecked(serviceDepot.getAppendDate(service));
    optionDefault.setChecked(serviceDepot.isDefault(service));
  }

  @Override
  public void onClick(View view) {
    // Views are matched by identity against the fields bound in onViewCreated.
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
    // Removal itself is left to the listener; this fragment only passes its service on.
    listener.onRemoveService(service);
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    if (compoundButton == sendLocation) {
      // Only switching on goes through the permission check; switching off is saved right away.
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

  /**
   * If fine location is already granted, true is saved at once. Otherwise only a request is made
   * and saving waits for onRequestPermissionsResult, while the switch stays shown as on.
   */
  private void checkForLocationPermissionAndSetLocationToTrue() {
    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
      Manifest.permission.ACCESS_FINE_LOCATION);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      serviceDepot.setSendLocation(service, true);
    } else {
      FragmentCompat.requestPermissions(this,
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        LOCATION_PERMISSION_PROMPT);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    switch (requestCode) {
      case LOCATION_PERMISSION_PROMPT: {
        // An empty grantResults array means the request was interrupted and is handled like a
        // denial. A denial turns the switch back off and shows a toast.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          serviceDepot.setSendLocation(service, true);
        } else {
          // Unchecking fires onCheckedChanged with false, which saves false for send location
          // through its else branch.
          sendLocation.setChecked(false);

          Toast.makeText(getActivity(), R.string.need_location_permission,
            Toast.LENGTH_LONG).show();

        }
        return;
      }
    }
  }

  private void initScrollView() {
    scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {
      @Override
      public void onScrollChanged(int yDiff, int total) {
        // The logo moves by half of yDiff with integer division, e.g. 41 gives translationY 20,
        // while the hero image follows the absolute scroll position.
        int finalY = yDiff / 2;
        int scrollY = scrollView.getScrollY();
        heroImage.setyOffset(scrollY);
        logo.setTranslationY(finalY);
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The parallax listener is registered again after a configuration change.
    initScrollView();
  }

  public void setListener(Callbacks listener) {
    this.listener = listener;
  }

  /**
   * Implemented by the host; every method is called from this fragment's click or dialog handlers
   * without a null check on the listener.
   */
  public interface Callbacks {
    void onBackPressed();

    void onRemoveService(Service service);

    void onImageSizeDetailsRequested(Service service);

    void onEditingDone();
  }
}
