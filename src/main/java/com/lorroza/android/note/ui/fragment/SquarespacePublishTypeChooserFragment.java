/*
 * Lets the user choose whether a service's posts are kept as drafts or published. onCreate looks
 * up the service through the long stored under "SERVICE_ID" in the arguments. onViewCreated binds
 * the two option rows and the up caret, then calls initContainers without animation so the rows
 * show the service's stored type. A click on a row writes the new type to the service and reruns
 * initContainers with animation, so the screen is always rebuilt from the stored value. The up
 * caret calls the Callbacks listener, which must be set through setListener before it is tapped.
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
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;

public class SquarespacePublishTypeChooserFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SquarespacePublishTypeChooserFragment.class.getSimpleName();
    /**
     * These two strings are the values stored on the service, and initContainers compares only
     * against TYPE_DRAFT, so any other stored value, TYPE_PUBLISH included, shows the published
     * option.
     */
    public static final String TYPE_DRAFT = "Draft";
    public static final String TYPE_PUBLISH = "Published";

    private Callbacks listener;
    private SquarespaceService service;
    private View draftContainer;
    private View publishContainer;
    private View upCaret;
    private View divider;
    private BounceCheckBox draftToggle;
    private BounceCheckBox publishToggle;
    /**
     * Read once when the fragment is constructed; it only decides whether the divider is hidden
     * while the published option is active.
     */
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply arguments holding the id, because getArguments() returns null
        // when none were set.
        long id = getArguments().getLong("SERVICE_ID");
        // The cast requires that the id belongs to a SquarespaceService; a service of any other
        // type throws ClassCastException here.
        service = (SquarespaceService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.squarespace_publish_type_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        draftContainer = view.findViewById(R.id.squarespace_publish_type_draft_container);
        publishContainer = view.findViewById(R.id.squarespace_publish_type_publish_container);
        draftToggle = (BounceCheckBox) view.findViewById(R.id.squarespace_publish_type_draft_toggle);
        publishToggle = (BounceCheckBox) view.findViewById(R.id.squarespace_publish_type_publish_toggle);
        upCaret = view.findViewById(R.id.upCaret);
        divider = view.findViewById(R.id.divider);
        draftContainer.setOnClickListener(this);
        publishContainer.setOnClickListener(this);
        upCaret.setOnClickListener(this);

        // Passing false makes the first render set the toggles without animation, so the screen
        // opens already in its stored state.
        initContainers(false);
    }

    /**
     * Builds the whole view state from the type stored on the service rather than from the click,
     * so first layout and clicks share one path; animate picks setChecked over setCheckedNoAnim.
     */
    private void initContainers(boolean animate) {
        // equals is called on the stored value, so the service's publish type must not be null.
        if (service.getSquarespacePublishType().equals(TYPE_DRAFT)) {
            draftContainer.setActivated(true);
            publishContainer.setActivated(false);
            divider.setVisibility(View.VISIBLE);
            if (animate) {
                draftToggle.setChecked(true);
                publishToggle.setChecked(false);
            } else {
                draftToggle.setCheckedNoAnim(true);
                publishToggle.setCheckedNoAnim(false);
            }
        } else {
            draftContainer.setActivated(false);
            publishContainer.setActivated(true);
            if (animate) {
                draftToggle.setChecked(false);
                publishToggle.setChecked(true);
            } else {
                draftToggle.setCheckedNoAnim(false);
                publishToggle.setCheckedNoAnim(true);
            }

            // The divider is hidden only for the published option under the DARK theme; the draft
            // branch always sets it visible again, so switching back restores it.
            if (themeManager.getSavedTheme() == ThemeEnum.DARK) {
                divider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Views are matched by identity against the fields bound in onViewCreated.
        if (v == draftContainer) {
            // The type is stored before initContainers runs because initContainers reads it back
            // from the service.
            service.setSquarespacePublishType(TYPE_DRAFT);
            initContainers(true);
        } else if (v == publishContainer) {
            service.setSquarespacePublishType(TYPE_PUBLISH);
            initContainers(true);
        } else if (v == upCaret) {
            listener.onBackPressed();
        }
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to leave this screen when the up caret is tapped.
     */
    public static interface Callbacks {
        public void onBackPressed();
    }
}
