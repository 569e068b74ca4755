/*
 * Shows a dialog that asks for a two-factor code and, on send, starts a TwoFactorTask with the
 * email from the activity intent and the typed code. The static show helper sets the callbacks
 * before showing and marks the DIALOG intent extra true; sendCode sets it back to false, so the
 * intent records whether the dialog is open. Closing the dialog for any reason, sending included,
 * calls twoFactorCancel. A THEME_CHANGED intent extra turns off the show animation and clears
 * window animations on pause.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lorroza.android.note.R;
import com.lorroza.android.note.threads.TwoFactorTask;
import com.lorroza.android.note.ui.util.VisualUtils;

/**
 * A dialog that is displayed when a two factor authentication code is required.
 */

public class TwoFactorChallengeDialogFragment extends DialogFragment {

    /**
     * Intent extra key that records whether the dialog is showing; it is set true by
     * showTwoFactorChallengeDialog and false by sendCode.
     */
    public static final String DIALOG = "TWO_FACTOR_REQUIRED";
    public static final String AUTH_CODE = "2FACODE";

    private EditText editText;

    /**
     * False when the activity was restarted for a theme change, so the dialog reappears without
     * its show animation.
     */
    private boolean doAnimate = true;

    /**
     * Set before showing by the static helper, or taken from the activity in onCreate after
     * recreation; used both for the task and for the cancel call in onDismiss.
     */
    private TwoFactorTask.Callbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.doAnimate = !getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        // A fragment recreated by the framework comes back without callbacks; the activity gives
        // them then.
        if (callbacks == null && getActivity() instanceof TwoFactorTask.Callbacks) {
            callbacks = (TwoFactorTask.Callbacks) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with a borderless style, so the inflated layout supplies all content,
        // including the send button.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.two_factor_challenge_dialog, null);
        editText = (EditText)view.findViewById(R.id.two_factor_text_edit);

        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        dialog.setContentView(view);

        return dialog;
    }

    private void sendCode() {
        // With no activity attached no task starts, but the dialog is still dismissed below.
        if (getActivity() != null) {
            // Marks the dialog as closed in the intent before the task runs.
            getActivity().getIntent().putExtra(DIALOG, false);

            final String email = getActivity().getIntent().getStringExtra("email");
            // The typed text is passed on with no trimming and no check for empty input.
            String authCode = editText.getText().toString();

            TwoFactorTask task = new TwoFactorTask(callbacks);
            task.execute(email, authCode);
        }

        // Dismissing triggers onDismiss, so twoFactorCancel is called after every send as well as
        // on a plain cancel.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            if (doAnimate) {
                getDialog().getWindow().setWindowAnimations(R.style.DialogShowAnimation);
            }
            // Width is applied in onStart because the dialog window exists by then.
            VisualUtils.applyWidthToDialog(getDialog(), getActivity());
        }
    }

    @Override
    public void onPause() {
        boolean isRecreated = getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
        // When the activity is being recreated for a theme change, animations are cleared so no
        // exit animation plays as the window goes away.
        if (isRecreated && getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(0);
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        callbacks.twoFactorCancel();
    }

    public void setCallbacks(TwoFactorTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Does nothing if the activity is null or finishing. Any exception from showing, such as a
     * state-loss error after onSaveInstanceState, is printed and swallowed, and DIALOG is then
     * left unchanged.
     */
    public static void showTwoFactorChallengeDialog(Activity activity, TwoFactorTask.Callbacks callbacks) {
         if (activity != null && !activity.isFinishing()) {
             try {
                 TwoFactorChallengeDialogFragment twoFactorChallengeDialogFragment = new TwoFactorChallengeDialogFragment();
                 twoFactorChallengeDialogFragment.setCallbacks(callbacks);
                 twoFactorChallengeDialogFragment.show(activity.getFragmentManager(), "TwoFactorChallengeFragment");
                 activity.getIntent().putExtra(DIALOG, true);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
    }
}
