/*
 * Lets the user pick one of four subject line modes for an email service, which is looked up from
 * the SERVICE_ID argument, and writes each choice straight to that EmailService. The custom prefix
 * mode goes through an inline editor. Tapping its row reveals a label container sized to match the
 * row, and OK or the keyboard's Done action hides it again. On closing, a non-empty entry is
 * stored and that mode is selected; otherwise the prefix is cleared and the stored selection is
 * redrawn. The SHOW_LABEL extra on the activity's intent records whether the editor is open, so a
 * recreated view reopens it without animation. Each option handler sets the toggle, the row
 * activation and the divider for all four rows together, so exactly one row appears selected.
 */
package com.lorroza.android.note.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.BounceCheckBox;

public class EmailSubjectLineDetailsFragment extends Fragment implements View.OnClickListener,
        TextView.OnEditorActionListener {

    public static final String TAG = EmailSubjectLineDetailsFragment.class.getSimpleName();

    /**
     * These values are compared against getSubjectLineOption and passed to setSubjectLineOption.
     */
    public static final int OPTION_CUSTOM_PREFIX = 0;
    public static final int OPTION_EXCERPT = 1;
    public static final int OPTION_ENTIRE_NOTE = 2;
    public static final int OPTION_NONE = 3;

    private EmailService emailService;

    private View customPrefixContainer;
    private View excerptContainer;
    private View entireNoteContainer;
    private View noneContainer;
    private BounceCheckBox customPrefixToggle;
    private BounceCheckBox excerptToggle;
    private BounceCheckBox entireNoteToggle;
    private BounceCheckBox noneToggle;
    private TextView customPrefix;
    private EditText customPrefixLabel;
    private TextView okTxt;
    private View divider;

    private View labelParentContainer;
    private View labelContainer;

    private Callbacks listener;

    private View upCaret;

    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold SERVICE_ID, and the service found under that id must be an
        // EmailService for the cast to succeed.
        long id = getArguments().getLong("SERVICE_ID");
        emailService = (EmailService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_subject_line_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        customPrefixContainer = view.findViewById(R.id.custom_prefix_container);
        excerptContainer = view.findViewById(R.id.excerpt_container);
        entireNoteContainer = view.findViewById(R.id.entire_note_container);
        noneContainer = view.findViewById(R.id.none_container);
        customPrefixToggle = (BounceCheckBox) view.findViewById(R.id.custom_prefix_toggle);
        excerptToggle = (BounceCheckBox) view.findViewById(R.id.excerpt_toggle);
        entireNoteToggle = (BounceCheckBox) view.findViewById(R.id.entire_note_toggle);
        noneToggle = (BounceCheckBox) view.findViewById(R.id.none_toggle);
        customPrefix = (TextView) view.findViewById(R.id.custom_prefix);
        labelContainer = view.findViewById(R.id.label_container);
        labelParentContainer = view.findViewById(R.id.label_parent_container);
        customPrefixLabel = (EditText) view.findViewById(R.id.custom_prefix_edittext);
        okTxt = (TextView) view.findViewById(R.id.ok);
        upCaret = view.findViewById(R.id.upCaret);
        divider = view.findViewById(R.id.divider);

        customPrefixContainer.setOnClickListener(this);
        excerptContainer.setOnClickListener(this);
        entireNoteContainer.setOnClickListener(this);
        noneContainer.setOnClickListener(this);
        customPrefixLabel.setOnEditorActionListener(this);
        okTxt.setOnClickListener(this);
        upCaret.setOnClickListener(this);

        init();
        initCustomPrefix();
        // Passing false reopens the editor at its full height without playing the grow animation.
        if (getActivity().getIntent().getBooleanExtra("SHOW_LABEL", false)) {
            // We're showing the label container, so we want to show the edit field and edit ok button
            showLabelContainer(false);
        }
    }

    /**
     * Checks and activates only the stored option and leaves the other rows as they were inflated.
     * A value outside 0 to 3 selects nothing. The divider is hidden only for OPTION_NONE under the
     * DARK theme.
     */
    private void init() {
        switch (emailService.getSubjectLineOption()) {
            case OPTION_CUSTOM_PREFIX:
                customPrefixToggle.setChecked(true);
                customPrefixContainer.setActivated(true);
                divider.setVisibility(View.VISIBLE);
                break;
            case OPTION_EXCERPT:
                excerptToggle.setChecked(true);
                excerptContainer.setActivated(true);
                divider.setVisibility(View.VISIBLE);
                break;
            case OPTION_ENTIRE_NOTE:
                entireNoteToggle.setChecked(true);
                entireNoteContainer.setActivated(true);
                divider.setVisibility(View.VISIBLE);
                break;
            case OPTION_NONE:
                noneToggle.setChecked(true);
                noneContainer.setActivated(true);
                if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * When a prefix is stored, it appears both as the row text and in the editor, with the cursor
     * placed after its last character.
     */
    private void initCustomPrefix() {
        if (!TextUtils.isEmpty(emailService.getCustomPrefix())) {
            customPrefix.setText(emailService.getCustomPrefix());
            customPrefixLabel.setText(emailService.getCustomPrefix());
            customPrefixLabel.setSelection(emailService.getCustomPrefix().length());
        }
    }

    /**
     * Writes SHOW_LABEL as true so a recreation reopens the editor. The label container takes the
     * custom prefix row's measured height. Before the first layout that height is 0, so the sizing
     * waits for a global layout pass and the listener removes itself to run only once. The
     * keyboard is requested only when the animation ends, so with doAnimate false this method only
     * gives focus to the field.
     */
    private void showLabelContainer(final boolean doAnimate) {
        int duration = 500;

        getActivity().getIntent().putExtra("SHOW_LABEL", true);
        labelParentContainer.setVisibility(View.VISIBLE);
        customPrefixLabel.setVisibility(View.VISIBLE);
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_out);
        anim.setDuration(duration);
        anim.setInterpolator(getActivity(), android.R.anim.bounce_interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                VisualUtils.requestKeyboard(customPrefixLabel, getActivity());
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });

        final ViewGroup.LayoutParams params = labelContainer.getLayoutParams();
        int height = customPrefixContainer.getMeasuredHeight();
        if (height > 0) {
            params.height = customPrefixContainer.getMeasuredHeight();
            labelContainer.setLayoutParams(params);
            if (doAnimate) {
                labelContainer.startAnimation(anim);
            }
        } else {
            // Wait for layout so the container height is known
            customPrefixContainer.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    customPrefixContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    params.height = customPrefixContainer.getMeasuredHeight();
                    labelContainer.setLayoutParams(params);
                    if (doAnimate) {
                        labelContainer.startAnimation(anim);
                    }
                }
            });
        }
        customPrefixLabel.requestFocus();

        // Disable click events on custom prefix and excerpt containers
        customPrefixContainer.setOnClickListener(null);
        excerptContainer.setOnClickListener(null);
    }

    /**
     * Shrinks the container from its current height down to 1 over 200 ms, for example 120 to 1.
     * It then hides the parent and hides the keyboard 500 ms later. The next showLabelContainer
     * resets the height from the row.
     */
    private void hideLabelContainer() {
        customPrefixLabel.setVisibility(View.GONE);

        final ViewGroup.LayoutParams params = labelContainer.getLayoutParams();
        int animateFrom = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(animateFrom, 1).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                labelParentContainer.setVisibility(View.GONE);
                VisualUtils.hideKeyboardDelayed(customPrefixLabel, getActivity(), 500);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                labelContainer.setLayoutParams(params);
            }
        });
        animator.start();
        // The divider is made visible before the outcome of the edit is known. The empty-prefix
        // branch of onEditingDone can hide it again through init.
        divider.setVisibility(View.VISIBLE);

        // Re-enable click events on custom prefix and excerpt containers
        customPrefixContainer.setOnClickListener(this);
        excerptContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == excerptContainer) {
            handleExcerptClick();
        } else if (view == customPrefixContainer) {
            handleCustomPrefixClick();
        } else if (view == entireNoteContainer) {
            handleEntireNoteClick();
        } else if (view == noneContainer) {
            handleNoneClick();
        } else if (view == okTxt) {
            onEditingDone();
        } else if (view == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * Unchecks and deactivates the other three rows so only the excerpt row stays selected, and
     * stores the new option immediately.
     */
    private void handleExcerptClick() {
        excerptToggle.setChecked(true);
        customPrefixToggle.setChecked(false);
        entireNoteToggle.setChecked(false);
        noneToggle.setChecked(false);
        excerptContainer.setActivated(true);
        customPrefixContainer.setActivated(false);
        entireNoteContainer.setActivated(false);
        noneContainer.setActivated(false);
        emailService.setSubjectLineOption(OPTION_EXCERPT);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping this row only opens the editor. The stored option changes to OPTION_CUSTOM_PREFIX
     * only when editing ends with non-empty text.
     */
    private void handleCustomPrefixClick() {
        showLabelContainer(true);
    }

    /**
     * Works the same way as handleExcerptClick, with the entire note row as the single selected
     * row.
     */
    private void handleEntireNoteClick() {
        excerptToggle.setChecked(false);
        customPrefixToggle.setChecked(false);
        entireNoteToggle.setChecked(true);
        noneToggle.setChecked(false);
        excerptContainer.setActivated(false);
        customPrefixContainer.setActivated(false);
        entireNoteContainer.setActivated(true);
        noneContainer.setActivated(false);
        emailService.setSubjectLineOption(OPTION_ENTIRE_NOTE);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Works the same way as the other handlers, except that the divider depends on the theme,
     * matching the OPTION_NONE case in init.
     */
    private void handleNoneClick() {
        excerptToggle.setChecked(false);
        customPrefixToggle.setChecked(false);
        entireNoteToggle.setChecked(false);
        noneToggle.setChecked(true);
        excerptContainer.setActivated(false);
        customPrefixContainer.setActivated(false);
        entireNoteContainer.setActivated(false);
        noneContainer.setActivated(true);
        emailService.setSubjectLineOption(OPTION_NONE);
        if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHOW_LABEL is cleared first so a later recreation does not reopen the editor. With an empty
     * entry the stored option is left as it was and the row text falls back to the string
     * resource. For example, if OPTION_EXCERPT was stored and the user clears the field, excerpt
     * stays selected.
     */
    private void onEditingDone() {
        getActivity().getIntent().putExtra("SHOW_LABEL", false);
        hideLabelContainer();
        String prefix = null;
        if (customPrefixLabel.getText() != null) {
            prefix = customPrefixLabel.getText().toString();
        }
        if (!TextUtils.isEmpty(prefix)) {
            emailService.setCustomPrefix(prefix);
            customPrefix.setText(prefix);
            excerptToggle.setChecked(false);
            customPrefixToggle.setChecked(true);
            entireNoteToggle.setChecked(false);
            noneToggle.setChecked(false);
            excerptContainer.setActivated(false);
            customPrefixContainer.setActivated(true);
            entireNoteContainer.setActivated(false);
            noneContainer.setActivated(false);
            emailService.setSubjectLineOption(OPTION_CUSTOM_PREFIX);
        } else {
            customPrefix.setText(getString(R.string.custom_prefix));
            emailService.setCustomPrefix("");
            // The divider follows the option that stays selected, as in init.
            init();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onEditingDone();
            handled = true;
        }
        return handled;
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * The host supplies this through setListener; only the up caret uses it.
     */
    public static interface Callbacks {
        public void onBackPressed();
    }

}
