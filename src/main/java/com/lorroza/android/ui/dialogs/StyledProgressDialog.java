/*
 * A progress dialog with a spinner and a message that falls back to a default string. Visibility
 * set before the views exist is stored and applied in onCreate; after that, the setters change the
 * views directly.
 */
package com.lorroza.android.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorroza.android.ui.R;

public class StyledProgressDialog extends Dialog {
    private CharSequence message;
    /**
     * Both visibility fields start at 0, which is View.VISIBLE, so the spinner and message show
     * unless changed.
     */
    private int progressVisibility;
    private int messageVisibility;

    private ProgressBar progressBar;
    private TextView messageTextView;

    public StyledProgressDialog(@NonNull final Context context) {
        this(context, (CharSequence) null);
    }

    /**
     * The string resource is resolved here, at construction.
     */
    public StyledProgressDialog(@NonNull final Context context, @StringRes final int message) {
        this(context, context.getText(message));
    }

    public StyledProgressDialog(@NonNull final Context context, final CharSequence message) {
        super(context);
        // A null message, including from the one-argument constructor, uses the default string.
        if (message == null) {
            this.message = context.getText(R.string.lib_ui_dialog_progress_message_default);
        } else {
            this.message = message;
        }
    }

    /**
     * The views exist only from here on, so the stored visibilities are applied now.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_styled_progress);

        progressBar = (ProgressBar) findViewById(R.id.styled_progress_progressbar);
        setProgressBarVisibility(progressVisibility);

        messageTextView = (TextView) findViewById(R.id.styled_progress_textview);
        messageTextView.setText(message);
        setMessageVisibility(messageVisibility);
    }

    /**
     * Before onCreate only the field is set; afterwards the view is updated as well.
     */
    public void setMessageVisibility(int visibility) {
        messageVisibility = visibility;
        if (messageTextView != null) {
            messageTextView.setVisibility(visibility);
        }
    }

    /**
     * Same deferral as setMessageVisibility, applied to the progress bar.
     */
    public void setProgressBarVisibility(int visibility) {
        progressVisibility = visibility;
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }
}
