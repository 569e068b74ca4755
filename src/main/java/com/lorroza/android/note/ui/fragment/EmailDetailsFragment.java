/*
 * Shows and edits the settings of one email service, chosen by the "SERVICE_ID" argument: a header
 * with name, address and a downloaded gravatar, switches for sending location and for default
 * service, and rows that hand off to other screens through the CallBacks listener. The header can
 * switch into an edit mode whose state lives in the EDIT_MODE extra on the activity's intent, so
 * it outlasts recreation and is read back both in onViewCreated and in the gravatar callback.
 * Changes go to the service, ServiceDepot and PreferenceAccessor as they happen, and onPause
 * stores the half-typed address so initEmail can restore it after a theme-triggered recreation.
 * setListener must be called before any row, the up caret or the OK menu is tapped, because they
 * call the listener without a null check.
 */
package com.lorroza.android.note.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.threads.DownloadGravatarTask;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ObservableScrollView;
import com.lorroza.android.note.ui.view.ParallaxImageView;

public class EmailDetailsFragment extends Fragment implements View.OnClickListener,
        RemoveAccountDialogFragment.RemoveAccountListener,
        CompoundButton.OnCheckedChangeListener {
    public static final String TAG = EmailDetailsFragment.class.getSimpleName();

    /**
     * Intent extra key, not a Bundle key: showEditEmail sets it true, while hideEditEmail and the
     * up caret set it false.
     */
    private static final String EDIT_MODE = "EDIT_MODE";

    private final ThemeManager themeManager;
    private CallBacks listener;
    private EmailService service;
    private ServiceDepot serviceDepot;
    /**
     * Copied from the "SETUP" argument; it only decides whether the OK menu is shown.
     */
    private boolean setup;

    private ImageView gravatarImage;
    private ImageView confirmIcn;
    private DownloadGravatarTask downloadGravatarTask;
    private ImageView logo;
    private TextView serviceName;
    private EditText editServiceName;
    private TextView address;
    private ParallaxImageView heroImage;
    private Switch sendLocation;
    private Switch optionDefault;
    private View removeAccount;
    private TextView subjectLine;
    private View subjectLineContainer;
    private TextView fromAddress;
    private View fromAddressContainer;
    private TextView emailBody;
    private View emailBodyContainer;
    private View okMenu;

    private View upCaret;
    private ObservableScrollView scrollView;
    /**
     * Set once the gravatar arrives, so that closing edit mode does not reveal an image view that
     * never received a bitmap.
     */
    private boolean imageLoaded;

    private View editEmailContainer;
    private EditText editEmail;
    private Button confirm;
    private Button cancel;
    private View userNameContainer;
    private View imageSizeContainer;
    private TextView imageSize;
    private TextView imageSizeDescription;

    /**
     * Only the singletons are taken here, because the fragment arguments that name the service are
     * read later, in onCreate.
     */
    public EmailDetailsFragment() {
        themeManager = BusinessDepot.get().themeManager;
        serviceDepot = ServiceDepot.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry SERVICE_ID, and the cast assumes the depot returns an
        // EmailService for that id.
        long id = getArguments().getLong("SERVICE_ID");
        setup = getArguments().getBoolean("SETUP");
        service = (EmailService) serviceDepot.getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.details_email, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        serviceName = (TextView)v.findViewById(R.id.email_user_fullname);
        scrollView = (ObservableScrollView) v.findViewById(R.id.scrollview);
        subjectLineContainer = v.findViewById(R.id.option_subject_line_container);
        fromAddressContainer = v.findViewById(R.id.option_from_address_container);
        emailBodyContainer = v.findViewById(R.id.option_email_body_container);
        sendLocation = (Switch) v.findViewById(R.id.option_location_switch);
        optionDefault = (Switch) v.findViewById(R.id.option_default_switch);
        editEmailContainer = v.findViewById(R.id.edit_email_container);
        userNameContainer = v.findViewById(R.id.email_user_fullname_container);
        imageSizeContainer = v.findViewById(R.id.option_image_size_container);
        logo = (ImageView) v.findViewById(R.id.logo);
        cancel = (Button) v.findViewById(R.id.edit_email_cancel);
        confirm = (Button) v.findViewById(R.id.edit_email_confirm);
        editEmail = (EditText) v.findViewById(R.id.edit_email_label);
        removeAccount = v.findViewById(R.id.option_remove_container);
        heroImage = (ParallaxImageView) v.findViewById(R.id.email_hero_image);
        subjectLine = (TextView) v.findViewById(R.id.option_subject_line_description);
        fromAddress = (TextView) v.findViewById(R.id.option_from_address_description);
        emailBody = (TextView) v.findViewById(R.id.option_email_body_description);
        imageSize = (TextView) v.findViewById(R.id.option_image_size);
        imageSizeDescription = (TextView) v.findViewById(R.id.option_image_size_description);
        upCaret = v.findViewById(R.id.upCaret);
        gravatarImage = (ImageView) v.findViewById(R.id.gravatar_image);
        address = (TextView)v.findViewById(R.id.email_user_address);
        editServiceName = (EditText) v.findViewById(R.id.edit_email_name_label);
        okMenu = v.findViewById(R.id.editMenu);
        confirmIcn = (ImageView) v.findViewById(R.id.edit);

        // The switches get their values before their listeners are attached below, so this initial
        // setChecked fires no onCheckedChanged and sends no permission request or depot write.
        initFromServiceDepot();

        removeAccount.setOnClickListener(this);
        subjectLineContainer.setOnClickListener(this);
        fromAddressContainer.setOnClickListener(this);
        emailBodyContainer.setOnClickListener(this);
        sendLocation.setOnCheckedChangeListener(this);
        optionDefault.setOnCheckedChangeListener(this);
        userNameContainer.setOnClickListener(this);
        imageSizeContainer.setOnClickListener(this);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        upCaret.setOnClickListener(this);
        okMenu.setOnClickListener(this);

        // The launching intent can ask for the remove dialog to open as soon as the screen
        // appears.
        if (getActivity().getIntent().getBooleanExtra("REMOVE_ACCOUNT_DIALOG", false)) {
            showRemoveAccountDialog();
        }

        // After recreation, edit mode is restored with showEditEmail(false), which runs with a
        // zero duration and so jumps straight to the open state. Otherwise the header gets its
        // fixed height from initUserNameContainer.
        if (getActivity().getIntent().getBooleanExtra(EDIT_MODE, false)) {
            showEditEmail(false);
        } else {
            initUserNameContainer();
        }

        initScrollView();
        initEmail();
        initGravatar();
        initMenu();
    }

    private void initMenu() {
        if (setup) {
            okMenu.setVisibility(View.VISIBLE);
        } else {
            okMenu.setVisibility(View.GONE);
        }

        // Sets the edit icon on confirmIcn whatever the value of setup.
        VisualUtils.setEditIcon(themeManager, confirmIcn, true);
    }

    /**
     * The option summaries are refreshed here rather than in onViewCreated, so choices made in the
     * detail screens appear when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        initSubjectLine();
        initEmailBody();
        initFromAddress();
        initImageSize();
    }

    private void initFromServiceDepot() {
        sendLocation.setChecked(serviceDepot.getSendLocation(service));
        optionDefault.setChecked(serviceDepot.isDefault(service));
    }

    /**
     * The header falls back to the upper-cased "email" string when the service has no name.
     * Because this runs after showEditEmail, after a theme recreation the persisted drafts replace
     * the values that showEditEmail copied from the service; empty drafts leave those values in
     * place.
     */
    private void initEmail() {
        if (!TextUtils.isEmpty(service.getServiceName())) {
            serviceName.setText(service.getServiceName().toUpperCase());
        } else {
            serviceName.setText(getString(R.string.email).toUpperCase());
        }
        address.setText(service.getUserName());

        String emailAddress = PreferenceAccessor.getInstance().getPersistedEmail(service.getId());
        // This local serviceName shadows the TextView field of the same name inside this method.
        String serviceName = PreferenceAccessor.getInstance().getPersistedEmailServiceName(service.getId());
        boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);

        if (isRecreated) {
            if (!TextUtils.isEmpty(emailAddress)) {
                editEmail.setText(emailAddress);
            }

            if (!TextUtils.isEmpty(serviceName)) {
                editServiceName.setText(serviceName);
            }
        }
    }

    private void initSubjectLine() {
        // Four subject options map to labels; any other value leaves the previous text unchanged.
        switch (service.getSubjectLineOption()) {
            case EmailSubjectLineDetailsFragment.OPTION_CUSTOM_PREFIX:
                subjectLine.setText(getString(R.string.excerpt) + " + " + getString(R.string.custom_prefix));
                break;
            case EmailSubjectLineDetailsFragment.OPTION_EXCERPT:
                subjectLine.setText(getString(R.string.excerpt));
                break;
            case EmailSubjectLineDetailsFragment.OPTION_ENTIRE_NOTE:
                subjectLine.setText(getString(R.string.entire_note));
                break;
            case EmailSubjectLineDetailsFragment.OPTION_NONE:
                subjectLine.setText(getString(R.string.none));
                break;
        }
    }

    private void initFromAddress() {
        // Any value other than ADDRESS_OPTION_UNIQUE is shown as the default address.
        if (service.getFromAddressOption() == EmailFromAddressDetailsFragment.ADDRESS_OPTION_UNIQUE) {
            fromAddress.setText(getString(R.string.unique));
        } else {
            fromAddress.setText(getString(R.string.default_txt));
        }
    }

    private void initEmailBody() {
        // Only BODY_OPTION_NONE is shown as none; every other value is shown as the entire note.
        if (service.getBodyOption() == EmailBodyDetailsFragment.BODY_OPTION_NONE) {
            emailBody.setText(getString(R.string.none));
        } else {
            emailBody.setText(getString(R.string.entire_note));
        }
    }

    private void initImageSize() {
        imageSizeDescription.setText(service.getImageSize().getSizeName());
    }

    @Override
    public void onClick(View v) {

        if (v == removeAccount) {
            showRemoveAccountDialog();
        } else if (v == subjectLineContainer) {
            subjectLineDetailsRequested();
        } else if (v == userNameContainer) {
            showEditEmail(true);
        } else if (v == cancel) {
            hideEditEmail(false);
        } else if (v == confirm) {
            hideEditEmail(true);
        } else if (v == upCaret) {
            // Edit mode is cleared before leaving, so a later recreation from the same intent does
            // not reopen the editor.
            getActivity().getIntent().putExtra(EDIT_MODE, false);
            listener.onBackPressed();
        } else if (v == emailBodyContainer) {
            emailBodyDetailsRequested();
        } else if (v == fromAddressContainer) {
            fromAddressDetailsRequested();
        } else if (v == okMenu) {
            listener.onEditingDone();
        } else if (v == imageSizeContainer) {
            listener.onImageSizeDetailsRequested(service);
        }
    }

    private void showRemoveAccountDialog() {
        RemoveAccountDialogFragment.showRemoveAccountDialog(this, getActivity());
    }

    /**
     * Request code sent with the location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_PROMPT = 0;

    private void subjectLineDetailsRequested() {
        listener.onSubjectLineDetailsRequested(service);
    }

    private void fromAddressDetailsRequested() {
        listener.onFromAddressDetailsRequested(service);
    }

    private void emailBodyDetailsRequested() {
        listener.onEmailBodyDetailsRequested(service);
    }

    /**
     * Measured height of the open edit container, with 0 meaning not measured yet. It is filled on
     * the first layout after the container is shown and reused on every later open.
     */
    private int editEmailContainerHeight = 0;

    /**
     * The header's height is read before anything changes, because it is the starting point of the
     * grow animation. The header's click listener is removed so a tap while editing cannot start a
     * second open; hideEditEmail restores it. WRAP_CONTENT lets the header grow to fit the editor.
     */
    private void showEditEmail(final boolean animate) {
        getActivity().getIntent().putExtra(EDIT_MODE, true);
        editEmail.setText(service.getUserName());
        if (!TextUtils.isEmpty(service.getServiceName())) {
            editServiceName.setText(service.getServiceName());
        }
        // The current height before anything is changed
        final int fromHeight = userNameContainer.getHeight();
        userNameContainer.setOnClickListener(null);

        userNameContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        editEmailContainer.setVisibility(View.VISIBLE);
        serviceName.setVisibility(View.GONE);
        address.setVisibility(View.GONE);
        gravatarImage.setVisibility(View.GONE);

        // If the height hasn't been determined yet, use ViewTreeObserver to find it
        if (editEmailContainerHeight == 0) {
            // The listener removes itself on its first call, so the height is measured and the
            // animation started only once.
            editEmailContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    editEmailContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    editEmailContainerHeight = editEmailContainer.getHeight();
                    animateEditEmail(fromHeight, animate);
                }
            });
        } else {
            // Otherwise the height has been set, so just animate
            animateEditEmail(fromHeight, animate);
        }

    }

    /**
     * Grows the edit container from the header's old height to its measured height while fading it
     * in; with animate false the duration is 0 and the end values apply at once. For example, a
     * 120 px header and a 300 px container give heights stepping from 120 to 300 over 200 ms,
     * while alpha goes from 0 to 1.
     */
    private void animateEditEmail(int fromHeight, boolean animate) {
        int duration = animate ? 200 : 0;
        final ViewGroup.LayoutParams lp = editEmailContainer.getLayoutParams();
        ValueAnimator heightAnim = ValueAnimator.ofInt(fromHeight, editEmailContainerHeight).setDuration(duration);
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);

        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                editEmailContainer.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The same LayoutParams object is changed and set again on each frame, which makes
                // the container lay out at the new height.
                lp.height = (Integer) animation.getAnimatedValue();
                editEmailContainer.setLayoutParams(lp);
            }
        });

        heightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text fields appear only when the height animation ends, so they do not show
                // inside a container that is still growing.
                editEmail.setVisibility(View.VISIBLE);
                editServiceName.setVisibility(View.VISIBLE);
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(alphaAnim, heightAnim);
        animSet.start();
    }

    /**
     * Shrinks the edit container to the height of the remove row, then fades the header title in,
     * in that order because playSequentially runs them one after the other. The target is the
     * remove row's height, the same value initUserNameContainer gives the header, so the header
     * returns to its normal size.
     */
    private void hideEditEmail(boolean updateEmailAddress) {
        getActivity().getIntent().putExtra(EDIT_MODE, false);
        final int fromHeight = editEmailContainer.getHeight();
        final int toHeight = removeAccount.getHeight();
        final ViewGroup.LayoutParams params = editEmailContainer.getLayoutParams();
        ValueAnimator heightAnim = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(200);
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(200);

        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                serviceName.setAlpha((Float) animation.getAnimatedValue());
            }
        });

        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                editEmailContainer.setLayoutParams(params);
            }
        });

        heightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // INVISIBLE keeps the container in the layout while it shrinks, so the height
                // change stays visible; it becomes GONE only at the end.
                editEmailContainer.setVisibility(View.INVISIBLE);
                editEmail.setVisibility(View.GONE);
                editServiceName.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                editEmailContainer.setVisibility(View.GONE);
                serviceName.setVisibility(View.VISIBLE);
                address.setVisibility(View.VISIBLE);
                // The gravatar is shown again only if its download has completed.
                if (imageLoaded) {
                    gravatarImage.setVisibility(View.VISIBLE);
                }
                userNameContainer.getLayoutParams().height = removeAccount.getHeight();
                VisualUtils.hideKeyboard(editEmail, getActivity());
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(heightAnim, alphaAnim);
        animSet.start();

        // On confirm, an empty address field keeps the old address, while an empty name clears the
        // service name and shows the default title. Cancel skips all of this.
        if (updateEmailAddress) {
            if (!TextUtils.isEmpty(editEmail.getText())) {
                address.setText(editEmail.getText());
                PreferenceAccessor.getInstance().setEmailUsername(
                        editEmail.getText().toString(), service.getId());
            }
            if (!TextUtils.isEmpty(editServiceName.getText())) {
                serviceName.setText(editServiceName.getText().toString().toUpperCase());
                service.setServiceName(editServiceName.getText().toString());
            } else {
                serviceName.setText(getString(R.string.email).toUpperCase());
                service.setServiceName("");
            }
        }
        userNameContainer.setOnClickListener(this);
        // The stored address draft for this service is cleared whether the edit was confirmed or
        // cancelled.
        PreferenceAccessor.getInstance().setPersistedEmail("", service.getId());
    }

    @Override
    public void onRemoveSelected() {
        listener.onRemoveService(service);
    }

    // getHeight has to be done after the layout is created, otherwise it will return 0

    private void initUserNameContainer() {
        // Pins the header to the remove row's height on the first layout pass, when getHeight no
        // longer returns 0, so the two rows match.
        removeAccount.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeAccount.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                userNameContainer.getLayoutParams().height = removeAccount.getHeight();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button == sendLocation) {
            if (isChecked) {
                checkForLocationPermissionAndSetLocationToTrue();
            } else {
                serviceDepot.setSendLocation(service, false);
            }
        } else if (button == optionDefault) {
            serviceDepot.setDefault(service, isChecked);
        }
    }

    /**
     * With ACCESS_FINE_LOCATION already granted, the setting is saved at once; otherwise it is
     * saved only when onRequestPermissionsResult reports a grant.
     */
    private void checkForLocationPermissionAndSetLocationToTrue() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            serviceDepot.setSendLocation(service, true);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_PROMPT);
        }
    }

    /**
     * An empty grantResults array counts as a denial. On denial, unchecking the switch fires
     * onCheckedChanged with false, which also writes false to the depot.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_PROMPT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    serviceDepot.setSendLocation(service, true);
                } else {
                    sendLocation.setChecked(false);
                    Toast.makeText(getActivity(), R.string.need_location_permission, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The hero image follows the absolute scroll position, while the logo is moved by half of
     * yDiff using integer division; for example, yDiff 40 gives a translation of 20, and yDiff 5
     * gives 2.
     */
    private void initScrollView() {
        scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(int yDiff, int total) {
                int yShift = yDiff / 2;
                int scrollY = scrollView.getScrollY();

                heroImage.setyOffset(scrollY);
                logo.setTranslationY(yShift);
            }
        });
    }

    /**
     * The scroll listener is registered again after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initScrollView();
    }

    /**
     * Stores the address field under this service's id, so initEmail can put it back if the
     * activity is recreated for a theme change.
     */
    @Override
    public void onPause() {
        super.onPause();
        PreferenceAccessor.getInstance().setPersistedEmail(
                editEmail.getText().toString(), service.getId());
    }

    /**
     * Stops a gravatar download that is still running when the fragment leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (downloadGravatarTask != null) {
            downloadGravatarTask.cancel(true);
        }
    }

    public void setListener(CallBacks listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host, which handles navigation, removal and finishing setup for this
     * screen.
     */
    public interface CallBacks {
        void onRemoveService(Service service);
        void onBackPressed();
        void onEmailBodyDetailsRequested(Service service);
        void onSubjectLineDetailsRequested(Service service);
        void onFromAddressDetailsRequested(Service service);
        void onImageSizeDetailsRequested(Service service);
        void onEditingDone();
    }

    /**
     * The callback sets the bitmap and the imageLoaded flag. It shows the image only while edit
     * mode is off, because edit mode hides the gravatar until hideEditEmail shows it.
     */
    private void initGravatar() {
        DownloadGravatarTask.Callbacks listener = new DownloadGravatarTask.Callbacks() {
            @Override
            public void onGravatarDownloaded(Bitmap bitmap) {
                imageLoaded = true;
                gravatarImage.setImageBitmap(bitmap);

                // The image is made visible here only while edit mode is off; in edit mode
                // hideEditEmail shows it later.
                if (!getActivity().getIntent().getBooleanExtra(EDIT_MODE, false)) {
                    gravatarImage.setVisibility(View.VISIBLE);
                }
            }
        };

        // The task is kept in a field so that onStop can cancel it.
        downloadGravatarTask = new DownloadGravatarTask(service.getGravatarUrl(), listener);
        downloadGravatarTask.execute();

    }

}
