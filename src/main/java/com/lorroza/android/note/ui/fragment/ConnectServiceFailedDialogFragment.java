/*
 * Shows a borderless dialog saying that linking a service failed, and keeps its state in the host
 * activity's intent rather than in fragment arguments. The static show method writes the service's
 * enum constant name and a CONNECT_SERVICE_FAILED flag to the intent. onCreateDialog reads the
 * name back to build the message, and onDismiss clears the flag so the dialog is not shown again.
 * A THEME_CHANGED extra marks a recreation caused by a theme change; in that case window
 * animations are skipped on show and turned off on pause.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * Dialog that tells the user that linking a service failed.
 */
public class ConnectServiceFailedDialogFragment extends DialogFragment {

    private static final Logger LOG = new Logger(ConnectServiceFailedDialogFragment.class.getSimpleName());
    public static final String DIALOG = "CONNECT_SERVICE_FAILED";
    public static final String SERVICE_NAME = "SERVICE_NAME";
    private boolean doAnimate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No show animation is used when the activity was just recreated for a theme change, so
        // the dialog appears without replaying it.
        doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The name is stored with ServiceType.name(), so valueOf restores the exact constant; its
        // display text is upper-cased for the message.
        String serviceName = ServiceType.valueOf(getActivity().getIntent().getStringExtra(SERVICE_NAME)).getTextRepresentation().toUpperCase();

        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        View view = getActivity().getLayoutInflater().inflate(R.layout.connect_service_failed_dialog, null);
        dialog.setContentView(view);

        TextView failedToLink = (TextView) view.findViewById(R.id.failed_to_link);
        failedToLink.setText(String.format(getString(R.string.failed_to_link), serviceName));

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            if (doAnimate) {
                getDialog().getWindow().setWindowAnimations(R.style.DialogShowAnimation);
            }
            VisualUtils.applyWidthToDialog(getDialog(), getActivity());
        }
    }

    @Override
    public void onPause() {
        boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        // Clearing the window animations here stops an exit animation from playing while the
        // activity is torn down for a theme change.
        if (isRecreated && getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(0);
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null) {
            getActivity().getIntent().putExtra("CONNECT_SERVICE_FAILED", false); //so that this dialog doesn't come back
        }
        super.onDismiss(dialog);
    }

    /**
     * Show dialog for connect failure.
     *
     * @param activity The currently running activity
     * @param serviceType the service type relevant to this dialog
     */
    public static void showConnectServiceFailedDialog(Activity activity, ServiceType serviceType) {
        // Nothing is shown for a null or finishing activity, and any exception thrown while
        // showing is logged and swallowed.
        if (activity != null && !activity.isFinishing()) {
            try {
                ConnectServiceFailedDialogFragment dialogFragment = new ConnectServiceFailedDialogFragment();
                // The name goes into the intent before show because onCreateDialog reads it from
                // there when the fragment manager creates the dialog later.
                activity.getIntent().putExtra(SERVICE_NAME, serviceType.name());
                dialogFragment.show(activity.getFragmentManager(), "ConnectServiceFailedDialogFragment");
                activity.getIntent().putExtra("CONNECT_SERVICE_FAILED", true);
            } catch (Exception e) {
                LOG.error("Failure", e);
            }
        }
    }
}
