/*
 * Lets the user choose how an Evernote note title is formed: a typed custom title, an excerpt, or
 * the entire note. The choice is read from and written to the EvernoteService found by the
 * "SERVICE_ID" argument. onCreate resolves that service, and onViewCreated binds the views and
 * listeners, after which init and initCustomTitle show the stored option and title. Tapping the
 * custom-title row opens an inline editor; the IME Done action or the OK text closes it through
 * onEditingDone. The "SHOW_LABEL" intent extra records whether the editor is open, so it reopens
 * without animation when the view is rebuilt.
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
import com.lorroza.android.note.service.EvernoteService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.BounceCheckBox;

public class EvernoteTitleChooserFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    public static final String TAG = EvernoteTitleChooserFragment.class.getSimpleName();
    /**
     * Stored by EvernoteService as the title option; init switches on these values to decide which
     * toggle starts checked.
     */
    public static final int OPTION_CUSTOM_TITLE = 0;
    public static final int OPTION_EXCERPT = 1;
    public static final int OPTION_ENTIRE_NOTE = 2;
    /**
     * Used only in init, to hide the divider when the entire-note option is selected under the
     * dark theme.
     */
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private View customTitleContainer;
    private TextView customTitle;
    private EditText customTitleLabel;
    private View labelContainer;
    private View labelParentContainer;
    private View upCaret;
    private TextView okTxt;
    private BounceCheckBox entireNoteToggle;
    private View entireNoteContainer;
    private BounceCheckBox excerptToggle;
    private View excerptContainer;
    private BounceCheckBox customTitleToggle;


    private EvernoteService evernoteService;
    private Callbacks listener;
    private View divider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a "SERVICE_ID" long argument; the cast assumes the depot returns an
        // EvernoteService for that id.
        long id = getArguments().getLong("SERVICE_ID");
        evernoteService = (EvernoteService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evernote_title_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        customTitleContainer = view.findViewById(R.id.custom_title_container);
        excerptContainer = view.findViewById(R.id.excerpt_container);
        entireNoteContainer = view.findViewById(R.id.entire_note_container);

        customTitleToggle = (BounceCheckBox) view.findViewById(R.id.custom_title_toggle);
        excerptToggle = (BounceCheckBox) view.findViewById(R.id.excerpt_toggle);
        entireNoteToggle = (BounceCheckBox) view.findViewById(R.id.entire_note_toggle);
        customTitle = (TextView) view.findViewById(R.id.custom_title);
        labelContainer = view.findViewById(R.id.label_container);
        labelParentContainer = view.findViewById(R.id.label_parent_container);
        customTitleLabel = (EditText) view.findViewById(R.id.custom_title_edittext);
        okTxt = (TextView) view.findViewById(R.id.ok);
        upCaret = view.findViewById(R.id.upCaret);
        divider = view.findViewById(R.id.divider);

        // entireNoteContainer keeps its listener throughout, while showLabelContainer removes the
        // listeners of the other two rows and hideLabelContainer puts them back.
        customTitleContainer.setOnClickListener(this);
        excerptContainer.setOnClickListener(this);
        entireNoteContainer.setOnClickListener(this);
        customTitleLabel.setOnEditorActionListener(this);
        okTxt.setOnClickListener(this);
        upCaret.setOnClickListener(this);

        init();
        // Fills both the visible row text and the editor from the stored title.
        initCustomTitle();

        // Restore the label editor if it was open before
        if (getActivity().getIntent().getBooleanExtra("SHOW_LABEL", false)) {
            // false skips the grow animation because the editor was already showing before the
            // rebuild, so the keyboard request tied to the animation's end is also skipped.
            showLabelContainer(false);
        }
    }

    /**
     * Checks one toggle and activates its row from the stored option; a value outside the three
     * constants leaves every toggle unchecked and the divider as the layout set it.
     */
    private void init() {
        switch (evernoteService.getCustomTitleOption()) {
            case OPTION_CUSTOM_TITLE:
                customTitleToggle.setChecked(true);
                customTitleContainer.setActivated(true);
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
                // Only this case hides the divider, and every click handler and hideLabelContainer
                // show it again.
                if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * A null or empty stored title leaves the layout's default text; otherwise the cursor is
     * placed after the last character so typing appends.
     */
    private void initCustomTitle() {
        String title = evernoteService.getCustomTitle();
        if (!TextUtils.isEmpty(title)) {
            customTitle.setText(title);
            customTitleLabel.setText(title);
            customTitleLabel.setSelection(title.length());
        }
    }

    /**
     * Opens the inline editor by sizing labelContainer to the custom-title row's height.
     * SHOW_LABEL is set first, so a view rebuild from here on reopens the editor.
     */
    private void showLabelContainer(final boolean doAnimate) {
        final int duration = 500;
        getActivity().getIntent().putExtra("SHOW_LABEL", true);
        labelParentContainer.setVisibility(View.VISIBLE);
        customTitleLabel.setVisibility(View.VISIBLE);
        // grow_out runs for 500 ms with a bounce interpolator, and the keyboard is requested only
        // when it ends; when doAnimate is false the animation never starts, so this path does not
        // request the keyboard.
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_out);
        anim.setDuration(duration);
        anim.setInterpolator(getActivity(), android.R.anim.bounce_interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                VisualUtils.requestKeyboard(customTitleLabel, getActivity());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final ViewGroup.LayoutParams params = labelContainer.getLayoutParams();

        // Before the first layout pass the row measures 0, which is the case when restoring from
        // onViewCreated. The sizing then waits for a global layout callback.
        int height = customTitleContainer.getMeasuredHeight();
        if (height > 0) {
            params.height = customTitleContainer.getMeasuredHeight();
            labelContainer.setLayoutParams(params);
            if (doAnimate) {
                labelContainer.startAnimation(anim);
            }
        } else {
            customTitleContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback so the height is applied only once.
                    customTitleContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    params.height = customTitleContainer.getMeasuredHeight();
                    labelContainer.setLayoutParams(params);
                    if (doAnimate) {
                        labelContainer.startAnimation(anim);
                    }
                }
            });
        }
        customTitleLabel.requestFocus();

        // While the editor is open, taps on these two rows do nothing; hideLabelContainer restores
        // their listeners.
        customTitleContainer.setOnClickListener(null);
        excerptContainer.setOnClickListener(null);
    }

    /**
     * Hides the editor at once, then shrinks labelContainer from its current height down to 1 px
     * over 200 ms. For example, a 120 px container steps from 120 to 1. After the animation ends,
     * the parent is hidden and the keyboard is hidden after a further 500 ms delay.
     */
    private void hideLabelContainer() {
        customTitleLabel.setVisibility(View.GONE);

        final ViewGroup.LayoutParams params = labelContainer.getLayoutParams();
        final int height = params.height;

        // The height ends at 1 rather than 0 and stays there; showLabelContainer resets it from
        // the row height the next time the editor opens.
        ValueAnimator animator = ValueAnimator.ofInt(height, 1).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                labelParentContainer.setVisibility(View.GONE);
                VisualUtils.hideKeyboardDelayed(customTitleLabel, getActivity(), 500L);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.height = (Integer) valueAnimator.getAnimatedValue();
                labelContainer.setLayoutParams(params);
            }
        });
        animator.start();
        divider.setVisibility(View.VISIBLE);

        customTitleContainer.setOnClickListener(this);
        excerptContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view identity; the upCaret branch needs setListener to have been called
        // first.
        if (view == excerptContainer) {
            handleExcerptClick();
        } else if (view == customTitleContainer) {
            handleCustomTitleClick();
        } else if (view == entireNoteContainer) {
            handleEntireNoteClick();
        } else if (view == okTxt) {
            onEditingDone();
        } else if (view == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * Persists OPTION_EXCERPT at once; any stored custom title is kept for later use.
     */
    private void handleExcerptClick() {
        excerptToggle.setChecked(true);
        customTitleToggle.setChecked(false);
        entireNoteToggle.setChecked(false);

        excerptContainer.setActivated(true);
        customTitleContainer.setActivated(false);
        entireNoteContainer.setActivated(false);
        evernoteService.setCustomTitleOption(OPTION_EXCERPT);
        divider.setVisibility(View.VISIBLE);
    }

    private void handleCustomTitleClick() {
        // Opening the editor does not change the option; the custom option is chosen only once a
        // non-empty title is confirmed in onEditingDone.
        showLabelContainer(true);
    }

    private void handleEntireNoteClick() {
        excerptToggle.setChecked(false);
        customTitleToggle.setChecked(false);
        entireNoteToggle.setChecked(true);

        excerptContainer.setActivated(false);
        customTitleContainer.setActivated(false);
        entireNoteContainer.setActivated(true);
        // The divider is shown here even under the dark theme, unlike the initial state set by
        // init.
        evernoteService.setCustomTitleOption(OPTION_ENTIRE_NOTE);
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Clears SHOW_LABEL and collapses the editor before reading the text. A non-empty title is
     * saved and the custom option selected. An empty one puts back the prefix text, clears the
     * stored title and leaves the current option unchanged.
     */
    private void onEditingDone() {
        getActivity().getIntent().putExtra("SHOW_LABEL", false);
        hideLabelContainer();
        String title = null;
        if (customTitleLabel.getText() != null) {
            title = customTitleLabel.getText().toString();
        }
        if (!TextUtils.isEmpty(title)) {
            evernoteService.setCustomTitle(title);
            customTitle.setText(title);

            excerptToggle.setChecked(false);
            customTitleToggle.setChecked(true);
            entireNoteToggle.setChecked(false);

            excerptContainer.setActivated(false);
            customTitleContainer.setActivated(true);
            entireNoteContainer.setActivated(false);

            evernoteService.setCustomTitleOption(OPTION_CUSTOM_TITLE);
        } else {
            customTitle.setText(getString(R.string.custom_prefix));
            evernoteService.setCustomTitle("");
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action is consumed; returning false for other actions lets the default
        // editor handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onEditingDone();
            return true;
        }
        return false;
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to handle the up caret as a back press.
     */
    public interface Callbacks {
        void onBackPressed();
    }
}
