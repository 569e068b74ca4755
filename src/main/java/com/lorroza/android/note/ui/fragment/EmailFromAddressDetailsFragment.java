/*
 * Lets the user choose between the default and a unique "from" address for the email service named
 * by the "SERVICE_ID" argument. The two rows work as a radio pair: each click handler checks its
 * own toggle, clears the other one, activates its row and writes the choice straight to the
 * service. init calls the matching handler so the stored option is shown when the screen opens.
 * The up caret's onBackPressed is the only call to the host, so setListener must be called before
 * that caret can be tapped.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;

public class EmailFromAddressDetailsFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = EmailFromAddressDetailsFragment.class.getSimpleName();

    /**
     * Values stored as the service's from-address option; EmailDetailsFragment compares only
     * against ADDRESS_OPTION_UNIQUE and shows any other value as the default.
     */
    public static final int ADDRESS_OPTION_DEFAULT = 0;
    public static final int ADDRESS_OPTION_UNIQUE = 1;

    private final ThemeManager themeManager;
    private Callbacks listener;

    private EmailService emailService;
    private BounceCheckBox defaultToggle;
    private View defaultContainer;
    private BounceCheckBox uniqueToggle;
    private View uniqueContainer;
    private TextView uniqueAddressDescription;
    private View upCaret;
    private View divider;

    public EmailFromAddressDetailsFragment() {
        themeManager = BusinessDepot.get().themeManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = getArguments().getLong("SERVICE_ID");
        emailService = (EmailService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_from_address_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        defaultContainer = view.findViewById(R.id.address_default_container);
        uniqueContainer = view.findViewById(R.id.address_unique_container);
        defaultToggle = (BounceCheckBox) view.findViewById(R.id.address_default_toggle);
        uniqueToggle = (BounceCheckBox) view.findViewById(R.id.address_unique_toggle);
        uniqueAddressDescription = (TextView) view.findViewById(R.id.address_unique_description);
        divider = view.findViewById(R.id.divider);
        upCaret = view.findViewById(R.id.upCaret);

        defaultContainer.setOnClickListener(this);
        uniqueContainer.setOnClickListener(this);
        upCaret.setOnClickListener(this);

        init();
    }

    @Override
    public void onClick(View view) {
        if (view == defaultContainer) {
            handleDefaultContainerClick();
        } else if (view == uniqueContainer) {
            handleUniqueContainerClick();
        } else if (view == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * Because any stored value other than ADDRESS_OPTION_UNIQUE goes through the default handler,
     * opening the screen rewrites such a value as ADDRESS_OPTION_DEFAULT, even if the user changes
     * nothing.
     */
    private void init() {
        uniqueAddressDescription.setText(emailService.getUniqueEmailAddress());
        if (emailService.getFromAddressOption() == ADDRESS_OPTION_UNIQUE) {
            handleUniqueContainerClick();
        } else {
            handleDefaultContainerClick();
        }
    }

    private void handleDefaultContainerClick() {
        defaultToggle.setChecked(true);
        uniqueToggle.setChecked(false);
        defaultContainer.setActivated(true);
        uniqueContainer.setActivated(false);
        emailService.setFromAddressOption(ADDRESS_OPTION_DEFAULT);
        divider.setVisibility(View.VISIBLE);
    }

    private void handleUniqueContainerClick() {
        defaultToggle.setChecked(false);
        uniqueToggle.setChecked(true);
        defaultContainer.setActivated(false);
        uniqueContainer.setActivated(true);
        emailService.setFromAddressOption(ADDRESS_OPTION_UNIQUE);

        // The divider is hidden only when the unique row is active under the dark theme; in every
        // other case it stays visible.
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
        void onBackPressed();
    }

}
