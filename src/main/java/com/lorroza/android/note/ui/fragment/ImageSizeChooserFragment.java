/*
 * Lets the user pick one of four image sizes for a service looked up by the SERVICE_ID argument.
 * init checks the toggle and activates the row for the service's current size. Each row click
 * unchecks and deactivates the other three rows, then writes the new size straight to the service
 * object. The divider is hidden only when SMALL is chosen under the DARK theme and shown in every
 * other case. The back caret hands the service and the SETUP flag to the Callbacks listener, which
 * must be set before that click.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;

public class ImageSizeChooserFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = ImageSizeChooserFragment.class.getSimpleName();
  private final ThemeManager themeManager = BusinessDepot.get().themeManager;
  private View upCaret;
  private Callbacks listener;
  private Service service;
  private View originalContainer;
  private View largeContainer;
  private View mediumContainer;
  private View smallContainer;
  private BounceCheckBox originalToggle;
  private BounceCheckBox largeToggle;
  private BounceCheckBox mediumToggle;
  private BounceCheckBox smallToggle;
  private View divider;
  /**
   * Read from the SETUP argument and used only to pass back through onBackPressed.
   */
  private boolean setup;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    long id = getArguments().getLong("SERVICE_ID");
    // Kept as a plain Service with no cast, so any service type works on this screen.
    service = ServiceDepot.getInstance().getServiceById(id);
    setup = getArguments().getBoolean("SETUP");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.image_size_chooser, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    originalContainer = view.findViewById(R.id.size_original_container);
    largeContainer = view.findViewById(R.id.size_large_container);
    mediumContainer = view.findViewById(R.id.size_medium_container);
    smallContainer = view.findViewById(R.id.size_small_container);

    originalToggle = (BounceCheckBox) view.findViewById(R.id.size_original_toggle);
    largeToggle = (BounceCheckBox) view.findViewById(R.id.size_large_toggle);
    mediumToggle = (BounceCheckBox) view.findViewById(R.id.size_medium_toggle);
    smallToggle = (BounceCheckBox) view.findViewById(R.id.size_small_toggle);
    upCaret = view.findViewById(R.id.upCaret);
    divider = view.findViewById(R.id.divider);

    originalContainer.setOnClickListener(this);
    largeContainer.setOnClickListener(this);
    mediumContainer.setOnClickListener(this);
    smallContainer.setOnClickListener(this);
    upCaret.setOnClickListener(this);
    // init must run after every field above is bound, since it touches the toggles, the containers
    // and the divider.
    init();
  }

  /**
   * Only marks the current size as checked and activated; nothing is unchecked here, so the other
   * toggles keep whatever state the layout gives them.
   */
  private void init() {
    switch (service.getImageSize()) {
      case ORIGINAL:
        originalToggle.setChecked(true);
        originalContainer.setActivated(true);
        divider.setVisibility(View.VISIBLE);
        break;
      case LARGE:
        largeToggle.setChecked(true);
        largeContainer.setActivated(true);
        divider.setVisibility(View.VISIBLE);
        break;
      case MEDIUM:
        mediumToggle.setChecked(true);
        mediumContainer.setActivated(true);
        divider.setVisibility(View.VISIBLE);
        break;
      case SMALL:
        smallToggle.setChecked(true);
        smallContainer.setActivated(true);
        // For example, SMALL under DARK gives GONE, and SMALL under any other theme gives VISIBLE.
        if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
          divider.setVisibility(View.GONE);
        } else {
          divider.setVisibility(View.VISIBLE);
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    if (v == originalContainer) {
      handleOriginalClick();
    } else if (v == largeContainer) {
      handleLargeClick();
    } else if (v == mediumContainer) {
      handleMediumClick();
    } else if (v == smallContainer) {
      handleSmallClick();
    } else if (v == upCaret) {
      // Hands back the same setup value it received, along with the service.
      listener.onBackPressed(service, setup);
    }
  }

  /**
   * Each of the four handlers sets every toggle and every container explicitly, so exactly one
   * size stays checked whatever was shown before.
   */
  private void handleOriginalClick() {
    originalToggle.setChecked(true);
    largeToggle.setChecked(false);
    mediumToggle.setChecked(false);
    smallToggle.setChecked(false);
    originalContainer.setActivated(true);
    largeContainer.setActivated(false);
    mediumContainer.setActivated(false);
    smallContainer.setActivated(false);
    // The size is written as soon as the row is tapped, with no confirm step.
    service.setImageSize(ImageResizer.ImageSize.ORIGINAL);
    divider.setVisibility(View.VISIBLE);
  }

  private void handleLargeClick() {
    originalToggle.setChecked(false);
    largeToggle.setChecked(true);
    mediumToggle.setChecked(false);
    smallToggle.setChecked(false);
    originalContainer.setActivated(false);
    largeContainer.setActivated(true);
    mediumContainer.setActivated(false);
    smallContainer.setActivated(false);
    service.setImageSize(ImageResizer.ImageSize.LARGE);
    divider.setVisibility(View.VISIBLE);
  }

  private void handleMediumClick() {
    originalToggle.setChecked(false);
    largeToggle.setChecked(false);
    mediumToggle.setChecked(true);
    smallToggle.setChecked(false);
    originalContainer.setActivated(false);
    largeContainer.setActivated(false);
    mediumContainer.setActivated(true);
    smallContainer.setActivated(false);
    service.setImageSize(ImageResizer.ImageSize.MEDIUM);
    divider.setVisibility(View.VISIBLE);
  }

  private void handleSmallClick() {
    originalToggle.setChecked(false);
    largeToggle.setChecked(false);
    mediumToggle.setChecked(false);
    smallToggle.setChecked(true);
    originalContainer.setActivated(false);
    largeContainer.setActivated(false);
    mediumContainer.setActivated(false);
    smallContainer.setActivated(true);
    service.setImageSize(ImageResizer.ImageSize.SMALL);
    // Same theme rule as in init, so tapping SMALL and opening the screen with SMALL show the
    // divider the same way.
    if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
      divider.setVisibility(View.GONE);
    } else {
      divider.setVisibility(View.VISIBLE);
    }
  }

  public void setListener(Callbacks listener) {
    this.listener = listener;
  }

  public interface Callbacks {
    void onBackPressed(Service service, boolean setup);
  }
}
