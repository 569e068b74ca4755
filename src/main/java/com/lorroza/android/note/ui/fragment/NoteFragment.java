/*
 * Lets the user write a text label and attach one image from the document picker or the camera,
 * then send both as a Note by pulling the scroll view down or pushing it up. A send hands the Note
 * to NoteManager, clears the input and plays a page animation that stamps "sent" or "queued" with
 * the time. Label text and image URI are saved to PreferenceAccessor in onPause and restored in
 * onViewCreated, and open dialogs or the full-screen image are recorded as boolean extras on the
 * activity's intent so they reopen after recreation. A global layout listener re-arms itself
 * through reset(), and bus registration between onResume and onPause delivers RefreshNotesEvent to
 * refresh the failed-notes marker.
 */
package com.lorroza.android.note.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.NoteManager;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.NoteDao;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.RefreshNotesEvent;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.util.ImageUtils;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.BottomPullToRefreshScrollView;
import com.lorroza.android.note.ui.view.PullToRefreshBase;
import com.lorroza.android.note.util.AppUtils;
import com.lorroza.android.note.util.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * A single onClick serves every clickable view and dispatches by comparing the clicked view's
 * identity against the fields.
 */
public class NoteFragment extends Fragment implements View.OnClickListener {

   private static final Logger LOG = new Logger(NoteFragment.class);

   /**
    * Request codes for startActivityForResult; REQUEST_CODE_CAMERA is also used as the permission
    * request code, so onRequestPermissionsResult can resume the camera.
    */
   private static final int REQUEST_CODE_PICK_IMAGE = 61;
   private static final int REQUEST_CODE_CAMERA = 62;

   /**
    * Direction of the send gesture: DOWN is a pull from the top and uses the top header, dotted
    * line and stamp, while UP is a push from the bottom and uses the bottom ones.
    */
   private static final int DIRECTION_DOWN = 22;
   private static final int DIRECTION_UP = 23;

   /**
    * Keys for boolean extras on the host activity's intent; FULLSCREEN_SHOWING is read back in
    * initImages to restore the full-screen image.
    */
   public static final String FULLSCREEN_SHOWING = "FULLSCREEN_SHOWING";
   public static final String IMAGE_PICKER_SHOWING = "IMAGE_PICKER_SHOWING";

   private final ThemeManager themeManager = BusinessDepot.get().themeManager;
   /**
    * The attached image; null means no image. It is written to preferences in onPause and
    * recreationPending and restored in initImages.
    */
   private Uri currentImageUri;
   private BottomPullToRefreshScrollView mainContent;
   private EditText label;
   private ImageView selectImage;
   private View failedNotesView;
   private ImageView selectedImage;
   private TextView sentOnTop;
   private TextView sentOnBottom;
   /**
    * Set when the document picker is launched and cleared at the end of onActivityResult, so
    * repeated taps cannot start a second picker.
    */
   private boolean imagePickerInProgress = false;
   private View dottedLineBottom;
   private View dottedLineTop;
   private ImageView animImage;
   /**
    * Kept in a field so the previous listener can be removed before a new one is added or while
    * reset() runs.
    */
   private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
   private NoteDao noteDao = DaoDepot.get().getNoteDao();
   private View selectedImageContainer;
   private View removeImage;
   private View labelHelpContainer;
   /**
    * True once the user chose gallery or camera in the chooser; it stops the chooser's onDismissed
    * from raising the keyboard while another activity takes over.
    */
   private boolean imagePickingStarted = false;
   /**
    * Decoded full-size image, filled by FullScreenBitmapPrepareTask or lazily by
    * showFullScreenImage, and recycled in clearImage.
    */
   private Bitmap fullScreenBitmap;
   private Bitmap thumb;
   private View imageContainer;

   private PreferenceAccessor preferenceAccessor = PreferenceAccessor.getInstance();

   private Bus bus = BusProvider.getBus();

   /**
    * Every delayed UI step is posted here on the main looper, so onDestroy can cancel all of them
    * at once.
    */
   private Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Also called directly with null from setThumb and clearImage; that works only because
    * afterTextChanged ignores its argument.
    */
   private TextWatcher labelTextWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
         //handle label state change
         updateHeaderLabel();
         //handle failed notes log markers
         initFailedNotes();
      }
   };

   /**
    * Attached to mainContent only by updateHeaderLabel, when there is content to send and a
    * service is selected; otherwise the gesture does nothing.
    */
   private PullToRefreshBase.OnRefreshListener2<ScrollView> mainContentRefreshListener = new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
         onRefreshRequested(DIRECTION_DOWN);
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
         onRefreshRequested(DIRECTION_UP);
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.note, container, false);

      if (v != null) {
         v.setTag(Boolean.TRUE);
         v.bringToFront();
      }

      return v;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      mainContent = (BottomPullToRefreshScrollView) view.findViewById(R.id.main_content);
      selectImage = (ImageView) view.findViewById(R.id.select_image);
      selectedImage = (ImageView) view.findViewById(R.id.selected_image);
      imageContainer = view.findViewById(R.id.image_container);
      label = (EditText) view.findViewById(R.id.label);
      dottedLineBottom = view.findViewById(R.id.dotted_line);
      dottedLineTop = view.findViewById(R.id.dotted_line_top);
      sentOnBottom = (TextView) view.findViewById(R.id.sent_on_bottom);
      sentOnTop = (TextView) view.findViewById(R.id.sent_on_top);
      failedNotesView = view.findViewById(R.id.failed_notes);
      animImage = (ImageView) view.findViewById(R.id.anim_image);
      selectedImageContainer = view.findViewById(R.id.selected_image_container);
      removeImage = view.findViewById(R.id.remove_selected_image);
      labelHelpContainer = view.findViewById(R.id.label_help_container);

      selectImage.setOnClickListener(this);
      failedNotesView.setOnClickListener(this);
      selectedImageContainer.setOnClickListener(this);
      removeImage.setOnClickListener(this);
      animImage.setOnClickListener(this);

      // Default labels are set first; initLabel then restores the saved text, which fires the
      // watcher and may replace them.
      updateHeaderForEmptyLabel();
      initMainContent();
      initLabel();
      // Runs after initLabel, so restoring an image can update the header again once its thumbnail
      // is loaded.
      initImages();
      initDialogs();

      setViewTreeObserver();

      // Runs on every view creation, so notes left unsent earlier are retried whenever the
      // fragment is shown.
      trySendingUnsentNotes();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The bus is registered only while resumed, so RefreshNotesEvent is only handled while the
      // fragment is on screen.
      bus.register(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Persists the draft so onViewCreated can restore it; the URI is only written when non-null,
      // and it is cleared in preferences by clearImage and onRefreshRequested instead.
      if (label.getText() != null) {
         preferenceAccessor.saveTextFromLabel(label.getText().toString());
      }
      if (currentImageUri != null) {
         preferenceAccessor.setCurrentImageUri(currentImageUri);
      }
      bus.unregister(this);
   }

   /**
    * Reopens each dialog whose intent extra is true; showFailedNotesDialog and
    * showImagePickerDialog set their extras when opened, which is what makes them survive
    * recreation.
    */
   private void initDialogs() {
      if (getActivity().getIntent().getBooleanExtra("FAILED_NOTES_DIALOG", false)) {
         showFailedNotesDialog();
      }
      if (getActivity().getIntent().getBooleanExtra("NO_CONNECTED_SERVICES_DIALOG", false)) {
         showNoConnectedServicesDialog();
      }
      if (getActivity().getIntent().getBooleanExtra("IMAGE_CHOOSER_DIALOG", false)) {
         showImagePickerDialog();
      }
   }

   private void initImages() {
      // A restored URI is decoded again in setThumb, which drops it if the image can no longer be
      // loaded.
      currentImageUri = preferenceAccessor.getCurrentImageUri();
      if (currentImageUri != null) {
         setThumb();
      }
      if (getActivity().getIntent().getBooleanExtra(FULLSCREEN_SHOWING, false)) {
         // Passing false shows the full-screen image without the scale-up animation when restoring
         // after recreation.
         showFullScreenImage(false);
      }
   }

   /**
    * Reads the failed notes from NoteDao each time; when the marker should show it is made visible
    * with the grow_out animation, and if that animation fails to load the visibility is left
    * unchanged.
    */
   private void initFailedNotes() {
      List<Note> failedNotes = noteDao.getFailedNotes();
      //if marker should not be shown...
      if (hideFailedNotesMarker(failedNotes)) {
         failedNotesView.setVisibility(View.GONE);
      } else {
         Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_out);
         if (anim != null) {
            failedNotesView.setVisibility(View.VISIBLE);
            failedNotesView.startAnimation(anim);
         }
      }
   }

   /**
    * The marker is hidden if any condition holds. Example: empty label, no image, two failed notes
    * and no send in progress gives false, so the marker shows; typing one letter makes it true and
    * hides it.
    */
   private boolean hideFailedNotesMarker(List<Note> failedNotes) {
      return !TextUtils.isEmpty(label.getText())
            || currentImageUri != null
            || failedNotes == null
            || failedNotes.size() == 0
            || preferenceAccessor.isSendingInProgress();
   }

   private void trySendingUnsentNotes() {
      NoteManager.getInstance().sendAllUnsentNotes(getActivity());
   }

   @Subscribe
   public void on(RefreshNotesEvent event) {
      initFailedNotes();
   }

   private void initMainContent() {
      // Fill-viewport lets the content stretch to the full height, and the loading layout starts
      // disabled because the label begins empty.
      mainContent.getRefreshableView().setFillViewport(true);
      mainContent.requestDisallowInterceptTouchEvent(true);
      mainContent.getLoadingLayoutProxy().setIsEnabled(false);
      mainContent.setOnClickListener(this);
      //forward any touch event to the edit text label
      labelHelpContainer.setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View v, MotionEvent event) {
               // Returning the label's result makes touches on the help area behave like touches
               // on the label itself, such as focusing it.
               return label.dispatchTouchEvent(event);
         }
      });
   }

   private void initLabel() {
      // The watcher is added before setText, so restoring saved text already updates the header
      // and marker.
      label.addTextChangedListener(labelTextWatcher);
      label.setFocusable(true);
      label.setFocusableInTouchMode(true);
      label.setText(preferenceAccessor.getTextForLabel());
      if (label.getText() != null) {
         // Places the cursor after the restored text.
         label.setSelection(label.getText().length());
      }
   }

   /**
    * Picks one of three header states. No text and no image: "nothing to send" labels and no
    * listener. Content but no selected service: "no service selected" labels and no listener.
    * Content and a service: sending labels with the refresh listener attached, so only this case
    * can send.
    */
   public void updateHeaderLabel() {
      if (TextUtils.isEmpty(label.getText())
            && currentImageUri == null) {
         updateHeaderForEmptyLabel();
         mainContent.removeListeners();
         mainContent.getLoadingLayoutProxy().setIsEnabled(false);
      } else {
         if (!ServiceDepot.getInstance().isAtLeastOneServiceSelected()) {
            updateHeaderForNoServiceSelected();
            mainContent.removeListeners();
            mainContent.getLoadingLayoutProxy().setIsEnabled(false);
         } else {
            updateHeaderForLabel();
            mainContent.setOnRefreshListener(mainContentRefreshListener);
            mainContent.getLoadingLayoutProxy().setIsEnabled(true);
         }
      }
   }

   /**
    * clearImage(false) hides the thumbnail and clears the saved URI but keeps currentImageUri in
    * memory, so the Note built below still carries the image.
    */
   private void onRefreshRequested(final int direction) {
      clearImage(false);
      // Proceeds when the label has text or an image is attached.
      if (!(label == null
            || TextUtils.isEmpty(label.getText()))
            || currentImageUri != null) {
         // With no configured services the dialog is shown and nothing is sent, but the input
         // below is still cleared and the animation still runs.
         if (ServiceDepot.getInstance().getConfiguredServices().size() == 0) {
            showNoConnectedServicesDialog();
         } else {
            // Content is trimmed before the Note is built; the image URI is passed along as is.
            String content = label.getText() != null ? label.getText().toString().trim() : "";
            NoteManager.getInstance().sendNote(new Note(content, currentImageUri), getActivity());
         }
         // The watcher is detached before clearing, so clearing the text does not rebuild the
         // header while the send animation starts; it is re-attached 300 ms later and the
         // empty-label state is then set by hand.
         label.removeTextChangedListener(labelTextWatcher);
         label.getText().clear();
         currentImageUri = null;
         preferenceAccessor.setCurrentImageUri(null);
         preferenceAccessor.saveTextFromLabel("");
         handler.postDelayed(new Runnable() {

            @Override
            public void run() {
               label.addTextChangedListener(labelTextWatcher);
               updateHeaderForEmptyLabel();
               mainContent.removeListeners();
               mainContent.getLoadingLayoutProxy().setIsEnabled(false);
            }
         }, 300);

         // The animation is chosen by the gesture direction so it plays on the side the user
         // pulled from.
         animateHeader(direction);

         currentImageUri = null;
     }
   }

   private void showNoConnectedServicesDialog() {
      NoConnectedServicesDialogFragment.showNoConnectedServicesDialog(getActivity());
   }

   /**
    * Timeline: the page frame animation starts at once, the stamp fades in at 330 ms, and at 800
    * ms the content is snapshotted into animImage. Then mainContent slides in 180 ms later while
    * the snapshot slides out 200 ms later, both lasting 500 ms.
    */
   private void animateHeader(final int direction) {

      View animHeader = null;
      if (direction == DIRECTION_UP) {
         animHeader = mainContent.findViewById(R.id.anim_header_bottom);
      } else {
         animHeader = mainContent.findViewById(R.id.anim_header_top);
      }
      animHeader.setVisibility(View.VISIBLE);

      // The dark theme uses its own frame animation; the getBackground cast below requires both
      // drawables to be AnimationDrawable.
      if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
         animHeader.setBackgroundResource(R.drawable.page_anim_dark);
      } else {
         animHeader.setBackgroundResource(R.drawable.page_anim);
      }
      AnimationDrawable frameAnimation = (AnimationDrawable) animHeader.getBackground();

      if (frameAnimation != null) {
         frameAnimation.start();
      }

      handler.postDelayed(new Runnable() {

         @Override
         public void run() {
            showSentOnText(direction);
         }
      }, 330);

      fadeInDottedLine(direction);
      final View view = animHeader;
      handler.postDelayed(new Runnable() {

         @Override
         public void run() {
            mainContent.setDrawingCacheEnabled(true);
            mainContent.requestLayout();
            mainContent.invalidate();
            mainContent.buildLayer();
            sentOnTop.invalidate();
            sentOnBottom.invalidate();

            // The drawing cache is copied because onAnimationEnd destroys the cache while the
            // snapshot is still shown.
            Bitmap b = Bitmap.createBitmap(mainContent.getDrawingCache());
            animImage.setImageBitmap(b);
            animImage.setVisibility(View.VISIBLE);
            animImage.bringToFront();

            // Closes the pull header under the snapshot and re-arms the layout listener that
            // reset() removed.
            mainContent.onRefreshComplete();
            setViewTreeObserver();

            hideDottedLine();
            final Animation slideOutUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
            slideOutUp.setDuration(500);
            final Animation slideInUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
            slideInUp.setDuration(500);

            Animation.AnimationListener listener = new Animation.AnimationListener() {

               @Override
               public void onAnimationStart(Animation animation) {
               }

               @Override
               public void onAnimationRepeat(Animation animation) {
               }

               // Hides the snapshot, the page header and the stamps so the fragment is back to its
               // idle look for the next note.
               @Override
               public void onAnimationEnd(Animation animation) {
                  mainContent.destroyDrawingCache();
                  mainContent.setDrawingCacheEnabled(false);
                  mainContent.invalidate();
                  animImage.setVisibility(View.GONE);
                  animImage.setImageBitmap(null);
                  animImage.invalidate();
                  view.setVisibility(View.GONE);
                  view.setBackgroundDrawable(null);
                  hideSentOn();

               }
            };

            // Only the snapshot's slide-out has a listener, so the cleanup runs once that
            // animation ends.
            slideOutUp.setAnimationListener(listener);
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  mainContent.startAnimation(slideInUp);
               }
            }, 180);

            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  animImage.startAnimation(slideOutUp);
               }
            }, 200);
         }
      }, 800);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (handler != null) {
         // Drops every delayed runnable so none touches views after the fragment is destroyed.
         handler.removeCallbacksAndMessages(null);
      }
   }

   /**
    * The prefix depends on the network at display time. Example: offline with DIRECTION_UP shows
    * the "queued" string plus the formatted date in sentOnBottom.
    */
   private void showSentOnText(int direction) {
      String prefix = null;
      if (Utils.isNetworkAvailable(getActivity())) {
         prefix = getString(R.string.sent);
      } else {
         prefix = getString(R.string.queued);
      }
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
      if (direction == DIRECTION_UP) {
         sentOnBottom.setVisibility(View.VISIBLE);
         sentOnBottom.setText(prefix + " " + Utils.getCurrentFormattedDateForSentOn());
         sentOnBottom.startAnimation(anim);
      } else {
         sentOnTop.setVisibility(View.VISIBLE);
         sentOnTop.setText(prefix + " " + Utils.getCurrentFormattedDateForSentOn());
         sentOnTop.startAnimation(anim);
      }
   }

   /**
    * The listener is removed first so the scroll below does not immediately queue another reset.
    * It is only re-added when no drag or refresh is in progress, so otherwise it stays off until
    * setViewTreeObserver runs again, for example from the send animation.
    */
   public synchronized void reset() {
      mainContent.getRefreshableView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
      if (!(mainContent.isBeingDragged() || mainContent.isRefreshing())) {
         // Scrolls back to position 0 and closes any open header.
         mainContent.smoothScrollTo(0);
         mainContent.onRefreshComplete();
         setViewTreeObserver();
      }
   }

   private void hideSentOn() {
      sentOnBottom.setVisibility(View.GONE);
      sentOnBottom.setText("");
      sentOnTop.setVisibility(View.GONE);
      sentOnTop.setText("");
   }

   private void updateHeaderForEmptyLabel() {
      mainContent.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_send));
      mainContent.getLoadingLayoutProxy().setPushLabel(getString(R.string.push_to_send));
      mainContent.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.nothing_to_send));
      mainContent.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.nothing_to_send));
   }

   private void updateHeaderForNoServiceSelected() {
      mainContent.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_send));
      mainContent.getLoadingLayoutProxy().setPushLabel(getString(R.string.push_to_send));
      mainContent.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.no_service_selected));
      mainContent.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.no_service_selected));
   }

   private void updateHeaderForLabel() {
      mainContent.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.sending));
      mainContent.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_send));
      mainContent.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_to_send));
      mainContent.getLoadingLayoutProxy().setPushLabel(getString(R.string.push_to_send));
   }

   /**
    * Removes the previous listener first so listeners never stack up. Each layout pass then
    * schedules reset() 100 ms later, which detaches and, when idle, re-arms this listener.
    */
   private void setViewTreeObserver() {
      if (onGlobalLayoutListener != null) {
         mainContent.getRefreshableView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
      }
      onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

         @Override
         public void onGlobalLayout() {
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  reset();
               }
            }, 100);
         }
      };
      mainContent.getRefreshableView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
   }

   /**
    * If the fade animation fails to load, neither dotted line is shown.
    */
   private void fadeInDottedLine(int direction) {
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
      if (anim != null) {
         if (direction == DIRECTION_UP) {
            dottedLineBottom.setVisibility(View.VISIBLE);
            dottedLineBottom.startAnimation(anim);
         } else {
            dottedLineTop.setVisibility(View.VISIBLE);
            // The top line is brought to the front so the content above it does not cover it.
            dottedLineTop.bringToFront();
            dottedLineTop.startAnimation(anim);
         }
      }
   }

   private void hideDottedLine() {
      // Both lines are hidden because the caller does not track which one was shown.
      dottedLineBottom.setVisibility(View.GONE);
      dottedLineTop.setVisibility(View.GONE);
   }

   @Override
   public void onClick(View v) {
      // A tap on empty content area opens the keyboard on the label.
      if (v == mainContent) {
         VisualUtils.requestKeyboard(label, getActivity());
      } else if (v == selectImage) {
         showImagePickerDialog();
      } else if (v == failedNotesView) {
         showFailedNotesDialog();
      } else if (v == selectedImageContainer) {
         showFullScreenImage(true);
      } else if (v == removeImage) {
         clearImage(true);
      } else if (v == animImage) {
         dismissFullScreenImage();
      }
   }

   /**
    * Clears the extra first so a recreation does not reopen the image. The ScaleAnimation shrinks
    * to zero around a pivot at the image container's right and bottom, given in pixels. The end
    * listener hides the view and gives focus and keyboard back to the label.
    */
   private void dismissFullScreenImage() {
      getActivity().getIntent().putExtra(FULLSCREEN_SHOWING, false);
      float xPos = imageContainer.getRight();
      float yPos = imageContainer.getBottom();
      ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, xPos, yPos);
      anim.setDuration(200);
      anim.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            animImage.setImageBitmap(null);
            animImage.setVisibility(View.GONE);
            label.requestFocus();
            VisualUtils.requestKeyboard(label, getActivity());
         }
      });
      animImage.startAnimation(anim);
   }

   /**
    * Sets the extra and hides the keyboard, then waits 150 ms before showing the image. The bitmap
    * is decoded here only if FullScreenBitmapPrepareTask has not filled it yet. Any exception
    * abandons the display while the extra stays set.
    */
   private void showFullScreenImage(final boolean animate) {
      getActivity().getIntent().putExtra(FULLSCREEN_SHOWING, true);
      VisualUtils.hideKeyboard(mainContent, getActivity());
      label.clearFocus();
      handler.postDelayed(new Runnable() {

         @Override
         public void run() {
            try {
               if (fullScreenBitmap == null) {
                  fullScreenBitmap = ImageUtils.fixWrongRotationOnLoadedImage(currentImageUri, getActivity());
               }
               animImage.setImageBitmap(fullScreenBitmap);
               animImage.setVisibility(View.VISIBLE);
               animImage.bringToFront();
               float xPos = imageContainer.getRight();
               float yPos = imageContainer.getBottom();
               if (animate) {
                  // Grows from zero around the same corner pivot that dismissFullScreenImage
                  // shrinks toward.
                  ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, xPos, yPos);
                  anim.setDuration(200);
                  animImage.startAnimation(anim);
               }
            } catch (Exception e) {
               // just discard the request if the image can't be shown
            }
         }
      }, 150);
   }

   /**
    * The intent extra lets initDialogs reopen the dialog after recreation.
    */
   private void showFailedNotesDialog() {
      getActivity().getIntent().putExtra("FAILED_NOTES_DIALOG", true);
      FailedNotesDialogFragment fragment = new FailedNotesDialogFragment();
      fragment.setListener(new FailedNotesDialogFragment.Callbacks() {

         @Override
         public void onNoteSelected(Note note) {
            // setText fires the label watcher, which updates the header and hides the failed-notes
            // marker.
            label.setText(note.getContent());
            label.setSelection(note.getContent().length());
            if (note.getImage() != null) {
               // The note's image is only reattached if its stored file still exists; it is
               // referenced through a file URI and decoded by setThumb.
               File imageFile = StorageAccessor.getInstance().getImageForNote(note);

               if (imageFile != null && imageFile.exists()) {
                  currentImageUri = Uri.fromFile(imageFile);
                  setThumb();
               }
            }
         }

         @Override
         public void onDismissed() {
            // Waits 500 ms after dismissal before raising the keyboard again.
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  VisualUtils.requestKeyboard(label, getActivity());
               }
            }, 500);
         }
      });

      fragment.show(getFragmentManager(), "failedNotesView");
   }

   /**
    * Raises the keyboard and focuses the label after a 500 ms delay; callers need not wait for the
    * view to settle themselves.
    */
   public void requestKeyboard() {
      handler.postDelayed(new Runnable() {

         @Override
         public void run() {
            VisualUtils.requestKeyboard(label, getActivity());
            label.requestFocus();
         }
      }, 500);
   }

   public void showImagePickerDialog() {
      // The keyboard is hidden first so it does not cover the dialog.
      VisualUtils.hideKeyboard(label, getActivity());
      getActivity().getIntent().putExtra(IMAGE_PICKER_SHOWING, true);

      ImageChooserDialogFragment imageChooserDialogFragment = new ImageChooserDialogFragment();
      imageChooserDialogFragment.setListener(new ImageChooserDialogFragment.Callbacks() {

         @Override
         public void onGallerySelected() {
            imagePickingStarted = true;
            pickImageFromGallery();
         }

         @Override
         public void onDismissed() {
            // When picking has started, onActivityResult raises the keyboard instead, once the
            // other activity returns.
            if (!imagePickingStarted) {
               handler.postDelayed(new Runnable() {

                  @Override
                  public void run() {
                     VisualUtils.requestKeyboard(label, getActivity());
                  }
               }, 500);
            }

         }

         @Override
         public void onCameraSelected() {
            imagePickingStarted = true;
            // Starts the camera at once only if permission is already granted; otherwise the
            // request result arrives in onRequestPermissionsResult with the same code.
            if (writeStoragePermissionAvailable(REQUEST_CODE_CAMERA)) {
               startCamera();
            }
         }
      });
      getActivity().getIntent().putExtra("IMAGE_CHOOSER_DIALOG", true);
      imageChooserDialogFragment.show(getFragmentManager(), ImageChooserDialogFragment.TAG);

   }

   /**
    * Opens the system document picker for openable content of any image type; the chosen URI
    * arrives in onActivityResult.
    */
   public void pickImageFromGallery() {
      if (!imagePickerInProgress) {
         imagePickerInProgress = true;
         Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
         intent.setType("image/*");
         intent.addCategory(Intent.CATEGORY_OPENABLE);
         startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
      }
   }

   /**
    * Returns true when the permission is already granted. Otherwise it issues the request and
    * returns false, and the decision comes back through onRequestPermissionsResult with
    * requestCode.
    */
   public Boolean writeStoragePermissionAvailable(int requestCode) {
      int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
      Boolean available = true;
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         FragmentCompat.requestPermissions(this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         available = false;
      }
      return available;
   }

   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
      switch (requestCode) {
         case REQUEST_CODE_CAMERA:
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startCamera();
            } else {
               Toast.makeText(getActivity(), R.string.need_storage_permission_for_camera, Toast.LENGTH_LONG).show();
            }
            break;
      }
   }

   /**
    * The output URI is set into currentImageUri before launch, so onActivityResult knows where the
    * photo was written. A failure creating it is rethrown unchecked. If no activity handles the
    * intent, a toast is shown instead.
    */
   public void startCamera() {
      Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
      try {
         currentImageUri = getOutputUri();
      } catch (Exception e) {
         throw new RuntimeException(e.getMessage(), e);
      }
      // Lets the camera app read and write the MediaStore entry.
      cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentImageUri);

      if (AppUtils.isAvailable(getActivity(), cameraIntent)) {
         startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
      } else {
         Toast.makeText(getActivity(), R.string.camera_error_message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A gallery result takes its URI from data; a camera result uses the URI set in startCamera. A
    * cancelled or failed result brings the keyboard back, and for the camera also drops the image.
    * An OK result with any other request code drops the image. Exceptions, such as null data, are
    * logged and swallowed.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      try {
         if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            currentImageUri = data.getData();
            imagePickingStarted = false;
            setThumb();
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  VisualUtils.requestKeyboard(label, getActivity());
               }
            }, 500);
         } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // A camera photo is registered with the gallery, a step the gallery branch skips since
            // its image came from the system.
            saveImageToGallery(currentImageUri);
            imagePickingStarted = false;
            setThumb();
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  VisualUtils.requestKeyboard(label, getActivity());
               }
            }, 500);
         } else if (resultCode != Activity.RESULT_OK) {
            imagePickingStarted = false;
            // A cancelled camera leaves only the empty entry made in startCamera, which is dropped.
            if (requestCode == REQUEST_CODE_CAMERA) {
               clearImage(true);
            }
            handler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  VisualUtils.requestKeyboard(label, getActivity());
               }
            }, 500);
         } else {
            currentImageUri = null;
         }
      } catch (Exception e) {
         LOG.error("Image error: " + e.getMessage(), e);
      }
      // Cleared on every path, including exceptions, so the document picker can be opened again.
      imagePickerInProgress = false;
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Decodes the image off the main thread, then on the main thread builds a 60 by 60 thumbnail
    * and swaps the add-image icon for it. It reruns the label watcher and starts the full-screen
    * decode. Both tasks read currentImageUri when they run, not when they are created.
    */
   private void setThumb() {
      if (currentImageUri != null) {
         new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
               return ImageUtils.fixWrongRotationOnLoadedImage(currentImageUri, getActivity());
            }

            @Override
            protected void onPostExecute(Bitmap b) {
               // The result is applied only while the fragment is attached; a failed decode or a
               // detached fragment drops the URI instead.
               if (b != null && (getActivity() != null && !isDetached())) {
                  thumb = ImageUtils.getResizedBitmap(b, getActivity(), 60, 60);
                  selectImage.setVisibility(View.GONE);
                  selectedImageContainer.setVisibility(View.VISIBLE);
                  selectedImage.setImageBitmap(thumb);
                  labelTextWatcher.afterTextChanged(null);
                  new FullScreenBitmapPrepareTask().execute();
               } else {
                  currentImageUri = null;
               }

            }
         }.execute();
      }
   }

   /**
    * Decodes the full-size image in the background after a thumbnail is shown, so the first
    * full-screen view needs no decode; a null result leaves showFullScreenImage to try again.
    */
   private class FullScreenBitmapPrepareTask extends AsyncTask<Void, Void, Bitmap> {

      @Override
      protected Bitmap doInBackground(Void... params) {
         return ImageUtils.fixWrongRotationOnLoadedImage(currentImageUri, getActivity());
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
         super.onPostExecute(bitmap);
         fullScreenBitmap = bitmap;
      }
   }

   /**
    * Inserts a MediaStore row with only the JPEG MIME type and returns its content URI, which the
    * camera writes the photo into.
    */
   protected Uri getOutputUri() {
      ContentValues values = new ContentValues(1);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
   }

   private void saveImageToGallery(Uri uri) {
      // Updates the stored image counter before handing the URI to ImageUtils.addToGallery.
      preferenceAccessor.updateImageCounter();
      ImageUtils.addToGallery(getActivity(), uri);

   }

   /**
    * Hides the thumbnail, clears the saved URI and recycles both bitmaps. cleanCurrentUri false
    * keeps the in-memory URI, which the send path needs; true drops it as well.
    */
   private void clearImage(boolean cleanCurrentUri) {
      selectImage.setVisibility(View.VISIBLE);
      selectedImage.setImageBitmap(null);
      selectedImageContainer.setVisibility(View.GONE);
      if (cleanCurrentUri) {
         currentImageUri = null;
      }
      preferenceAccessor.setCurrentImageUri(null);
      // Reruns the label watcher so the header and failed-notes marker reflect the removed image.
      labelTextWatcher.afterTextChanged(null);
      if (fullScreenBitmap != null) {
         fullScreenBitmap.recycle();
         fullScreenBitmap = null;
      }
      if (thumb != null) {
         thumb.recycle();
      }
   }

   /**
    * Saves a non-null image URI ahead of a recreation so initImages can restore it.
    */
   public void recreationPending() {
      if (currentImageUri != null) {
         preferenceAccessor.setCurrentImageUri(currentImageUri);
      }
   }
}
