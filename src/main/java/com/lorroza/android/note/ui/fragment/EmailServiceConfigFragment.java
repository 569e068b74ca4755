/*
 * Collects an email address and an optional display name, validates the address, then creates an
 * email service and stores both values under that new service's id. After a short pause it hands
 * the service to the host through Callbacks. Text typed before a theme-driven recreation is parked
 * in preferences under DEFAULT_SERVICE_ID by onPause, then restored and cleared by initEmail in
 * the next view. The host must call setListener before the up caret or confirm menu is tapped,
 * because listener is used without a null check.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.util.Utils;

public class EmailServiceConfigFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = EmailServiceConfigFragment.class.getSimpleName();

    /**
     * Fixed key for the temporary values kept across a theme recreation; it is separate from the
     * id of the service created on save.
     */
    public static final int DEFAULT_SERVICE_ID = 12;

    private EditText emailEdt;
    private EditText serviceNameEdt;
    private ImageView confirmIcn;
    private View upCaret;
    private View confirmMenu;

    /**
     * Stays null until the host calls setListener.
     */
    private Callbacks listener;

    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
    private final ServiceDepot serviceDepot = ServiceDepot.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_service_config, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailEdt = (EditText) view.findViewById(R.id.edit_email_label);
        serviceNameEdt = (EditText) view.findViewById(R.id.edit_email_name);
        upCaret = view.findViewById(R.id.upCaret);
        confirmIcn = (ImageView) view.findViewById(R.id.edit);
        confirmMenu = view.findViewById(R.id.editMenu);

        upCaret.setOnClickListener(this);
        confirmMenu.setOnClickListener(this);
        confirmMenu.setVisibility(View.VISIBLE);

        View terms = view.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("text/url");
                intent.setData(Uri.parse("http://www.notes-app.example/terms-of-service/"));
                getActivity().startActivity(intent);
            }
        });

        VisualUtils.setEditIcon(themeManager, confirmIcn, true);

        initEmail();

        // When the activity's intent carries INVALID_EMAIL_DIALOG set to true, the invalid-address
        // dialog is shown again for the new view.
        if (getActivity().getIntent().getBooleanExtra("INVALID_EMAIL_DIALOG", false)) {
            InvalidEmailDialogFragment.showInvalidEmailDialog(getActivity());
        }
    }

    /**
     * Restores the fields only when the THEME_CHANGED extra is true. In every other case the
     * clearing below discards whatever was parked, so text left from an earlier session never
     * fills the fields.
     */
    private void initEmail() {
        String emailAddress = prefs.getPersistedEmail(DEFAULT_SERVICE_ID);
        String serviceName = prefs.getPersistedEmailServiceName(DEFAULT_SERVICE_ID);
        boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        if (isRecreated) {
            if (!TextUtils.isEmpty(emailAddress)) {
                emailEdt.setText(emailAddress);
            }
            if (!TextUtils.isEmpty(serviceName)) {
                serviceNameEdt.setText(serviceName);
            }
        }

        // Clear persisted values after getting them
        prefs.setPersistedEmail("", DEFAULT_SERVICE_ID);
        prefs.setPersistedEmailServiceName("", DEFAULT_SERVICE_ID);

        // Puts the cursor after the restored name; for example, "Work" gets selection index 4.
        if (!TextUtils.isEmpty(serviceNameEdt.getText())) {
            serviceNameEdt.setSelection(serviceNameEdt.length());
        }
        // Delay focusing the service name field and showing the keyboard
        emailEdt.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus goes to the name field, not the email field above it, once the 500 ms
                // delay has let the view settle.
                serviceNameEdt.requestFocus();
                VisualUtils.requestKeyboard(serviceNameEdt, getActivity());
            }
        }, 500);
    }

    @Override
    public void onClick(View view) {
        if (view == confirmMenu) {
            saveEmail();
        } else if (view == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * The confirm menu is disabled first, so repeated taps during the 500 ms wait cannot create a
     * second service. It is re-enabled only when validation fails and stays disabled after a
     * successful save.
     */
    private synchronized void saveEmail() {
        confirmMenu.setEnabled(false);
        if (validateEmailAddress()) {
            String email = emailEdt.getText().toString();
            String serviceName = null;
            if (serviceNameEdt.getText() != null) {
                serviceName = serviceNameEdt.getText().toString();
            }

            // Create the email service and store its address and name
            final Service service = serviceDepot.createService(ServiceType.EMAIL);
            try {
                service.initialize(getActivity());
            } catch (ServiceInitializationFailedException e) {}
            // The address is always stored under the new service's id. The name is stored only
            // when it is non-empty, so a blank name leaves no entry.
            prefs.setEmailUsername(email, service.getId());
            if (!TextUtils.isEmpty(serviceName)) {
                prefs.setEmailServiceName(serviceName, service.getId());
            }

            VisualUtils.hideKeyboard(emailEdt, getActivity());
            // The keyboard is hidden first, and the callback runs 500 ms later.
            emailEdt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clear persisted email after moving on
                    prefs.setPersistedEmail("", DEFAULT_SERVICE_ID);
                    startServiceDetails(service);
                }
            }, 500);
        } else {
            confirmMenu.setEnabled(true);
        }
    }

    /**
     * Shows the invalid-address dialog as a side effect whenever it returns false. Empty text
     * fails without calling Utils.isEmailValid.
     */
    private boolean validateEmailAddress() {
        boolean isValid = false;
        if (!TextUtils.isEmpty(emailEdt.getText()) && Utils.isEmailValid(emailEdt.getText().toString())) {
            isValid = true;
        } else {
            InvalidEmailDialogFragment.showInvalidEmailDialog(getActivity());
        }
        return isValid;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Values are written only while THEME_CHANGED is true. Empty fields are skipped, so their
        // keys keep the "" that initEmail wrote.
        boolean isRecreating = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        if (isRecreating) {
            // Persist the entered values while recreating for a theme change
            if (!TextUtils.isEmpty(emailEdt.getText())) {
                prefs.setPersistedEmail(emailEdt.getText().toString(), DEFAULT_SERVICE_ID);
            }
            if (!TextUtils.isEmpty(serviceNameEdt.getText())) {
                prefs.setPersistedEmailServiceName(serviceNameEdt.getText().toString(), DEFAULT_SERVICE_ID);
            }
        }
    }

    private void startServiceDetails(Service service) {
        listener.onServiceDetailsRequested(service);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    public static interface Callbacks {
        public void onServiceDetailsRequested(Service service);
        public void onBackPressed();
    }

}
