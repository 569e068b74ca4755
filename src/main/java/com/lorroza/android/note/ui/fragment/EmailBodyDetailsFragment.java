/*
 * Lets the user choose whether an email service's message body holds the entire note or nothing,
 * and stores the choice on the EmailService found by the SERVICE_ID argument. The two rows act as
 * a single-choice group. Each click handler checks one toggle, unchecks the other, marks the
 * matching row activated and saves the option right away. On view creation the stored option is
 * replayed through the same handler, so the screen and the saved value start in step.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;

/**
 * Displays options for emails body options.
 */
public class EmailBodyDetailsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = EmailBodyDetailsFragment.class.getSimpleName();

    /**
     * Stored body-option values; only BODY_OPTION_NONE is tested for, so any other stored number
     * selects the entire-note row.
     */
    public static final int BODY_OPTION_ENTIRE_NOTE = 0;
    public static final int BODY_OPTION_NONE = 1;

    private Callbacks listener;
    private BounceCheckBox entireNoteToggle;
    private BounceCheckBox noneToggle;
    private View divider;
    private EmailService emailService;
    private View upCaret;
    private View entireNoteContainer;
    private View noneContainer;
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = getArguments().getLong("SERVICE_ID");
        emailService = (EmailService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_body_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entireNoteContainer = view.findViewById(R.id.body_entire_container);
        noneContainer = view.findViewById(R.id.body_none_container);
        entireNoteToggle = (BounceCheckBox) view.findViewById(R.id.body_entire_toggle);
        noneToggle = (BounceCheckBox) view.findViewById(R.id.body_none_toggle);
        divider = view.findViewById(R.id.divider);
        upCaret = view.findViewById(R.id.upCaret);

        entireNoteContainer.setOnClickListener(this);
        noneContainer.setOnClickListener(this);
        upCaret.setOnClickListener(this);

        init();
    }

    @Override
    public void onClick(View v) {
        if (v == noneContainer) {
            handleNoneContainerClick();
        } else if (v == entireNoteContainer) {
            handleEntireNoteContainerClick();
        } else if (v == upCaret) {
            // Back navigation is handed to the host, so setListener has to be called before the up
            // caret is tapped.
            listener.onBackPressed();
        }
    }

    /**
     * Set up based on what, if any, option was last chosen.
     */
    private void init() {
        // For example, a stored 1 selects the none row, while 0 or any other value selects the
        // entire-note row and saves 0.
        if (emailService.getBodyOption() == BODY_OPTION_NONE) {
            handleNoneContainerClick();
        } else {
            handleEntireNoteContainerClick();
        }
    }

    /**
     * Updates table to represent the entire note option.
     */
    private void handleEntireNoteContainerClick() {
        entireNoteToggle.setChecked(true);
        noneToggle.setChecked(false);
        entireNoteContainer.setActivated(true);
        noneContainer.setActivated(false);
        emailService.setBodyOption(BODY_OPTION_ENTIRE_NOTE);
        // The divider is always shown with the entire-note option.
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Updates table to represent the none option.
     */
    private void handleNoneContainerClick() {
        entireNoteToggle.setChecked(false);
        noneToggle.setChecked(true);
        entireNoteContainer.setActivated(false);
        noneContainer.setActivated(true);
        emailService.setBodyOption(BODY_OPTION_NONE);

        // The divider is hidden only with the none option under the dark theme; the light theme
        // keeps it visible in both states.
        if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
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
         * Let the listener know the back button was pressed.
         */
        void onBackPressed();

    }

}
