/*
 * An AlertDialog with a custom layout holding a title, a message, an optional text field and up to
 * three buttons. The constructor inflates the layout and fills it at once, hiding each part that
 * has no content. A button's listener gets the dialog itself. The staged builder forces context,
 * message and right button to be set in that order; the other parts are optional before build().
 */
package com.lorroza.android.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorroza.android.ui.R;

public final class StyledDialog extends AlertDialog {

    private final String title;
    private final String message;
    private final String editText;

    private final StyledDialogButton leftButton;
    private final StyledDialogButton rightButton;
    private final StyledDialogButton middleButton;

    private TextView leftButtonView;
    private TextView rightButtonView;
    private TextView middleButtonView;

    private TextView titleView;
    private TextView messageView;
    private EditText editView;

    private StyledDialog(
            final Context context,
            final String title,
            final String message,
            final String editText,
            final StyledDialogButton leftButton,
            final StyledDialogButton middleButton,
            final StyledDialogButton rightButton,
            final boolean isCancelable) {
        super(context);

        this.title = title;
        this.message = message;
        this.editText = editText;
        this.leftButton = leftButton;
        this.middleButton = middleButton;
        this.rightButton = rightButton;

        // The root is null because setView attaches the view to the dialog afterwards.
        final View view = getLayoutInflater().inflate(R.layout.styled_dialog_layout, null);

        findViews(view);
        populateViews();

        setView(view);
        setCancelable(isCancelable);
    }

    private void findViews(View view) {
        // The labels only group the lookups; no break or continue targets them.
        textViews:{
            this.titleView = (TextView) view.findViewById(R.id.styled_notification_title);
            this.messageView = (TextView) view.findViewById(R.id.styled_notification_message);
            this.editView = (EditText) view.findViewById(R.id.styled_edit_view);
        }

        buttons: {
            this.leftButtonView = (TextView) view.findViewById(R.id.styled_notification_left_button);
            this.middleButtonView = (TextView) view.findViewById(R.id.styled_notification_middle_button);
            this.rightButtonView = (TextView) view.findViewById(R.id.styled_notification_right_button);
        }
    }

    /**
     * Needs findViews to have run first, or every view here would be null.
     */
    private void populateViews() {
        populateTextView(titleView, title);
        populateTextView(messageView, message);
        populateEditView(editView, editText);
        populateButtonView(rightButtonView, rightButton);
        populateButtonView(leftButtonView, leftButton);
        populateButtonView(middleButtonView, middleButton);
    }

    /**
     * A null button hides its view. The colour is a resource id resolved through the context. With
     * no listener the view gets no click handler, so tapping it neither acts nor dismisses the
     * dialog.
     */
    private void populateButtonView(TextView buttonView, StyledDialogButton button) {
        if(button != null) {
            buttonView.setText(button.getText());
            if (button.getColor() != null) buttonView.setTextColor(getContext()
                    .getResources()
                    .getColor(button.getColor()));
            if (button.getOnClickListener() != null) buttonView.setOnClickListener(getViewClickListenerFromDialogListener(button.getOnClickListener()));
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }

    /**
     * Both null and empty text hide the view.
     */
    private void populateTextView(TextView textView, String text) {
        if (text != null && !text.isEmpty()) {
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Only null hides the field; an empty string shows it empty. The cursor goes to the end of the
     * text and the soft keyboard is asked to show. Failures are logged instead of stopping
     * construction.
     */
    private void populateEditView(EditText textView, String text) {
        if (text != null) {
            try {
                textView.setText(text);
                textView.setSelection(textView.getText().length());
                Window window = getWindow();
                if(window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            } catch (Exception e) {
                Log.e("StyledDialog", "SetEditView failure", e);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads whatever is in the field now, so call it from a button listener to get the user's
     * input.
     */
    public String getEditTextString() {
        return editView.getText().toString();
    }

    /**
     * Adapts the dialog-level listener to a view click, passing this dialog so the handler can
     * read input or dismiss.
     */
    private View.OnClickListener getViewClickListenerFromDialogListener(final OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(StyledDialog.this);
            }
        };
    }

    /**
     * The order is newBuilder, withContext, withMessage, withRightButton, then any optional
     * setters in any order, then build.
     */
    public static class Builder {

        private Builder() {
        }

        public static BuilderContext newBuilder() {
            return new Steps();
        }

        /**
         * One mutable object implements every step, and each step returns it under a narrower
         * interface. Calling build twice makes two dialogs from the same values.
         */
        private static class Steps implements BuilderContext, BuilderMessage, BuilderRightButton, BuilderBuild {

            private String title;
            private String message;
            private String editText;

            private StyledDialogButton leftButton;
            private StyledDialogButton rightButton;
            private StyledDialogButton middleButton;

            private Context context;
            /**
             * Defaults to false, so a dialog cannot be cancelled by back or outside taps unless
             * cancelable(true) is set.
             */
            private boolean cancelable;

            private Steps() {
            }

            public StyledDialog build() {
                return new StyledDialog(context, title, message, editText, leftButton, middleButton, rightButton, cancelable);
            }

            public BuilderMessage withContext(final Context context) {
                this.context = context;
                return this;
            }

            public BuilderBuild withRightButton(final StyledDialogButton rightButton) {
                this.rightButton = rightButton;
                return this;
            }

            public BuilderBuild withTitle(final String title) {
                this.title = title;
                return this;
            }

            public BuilderRightButton withMessage(final String message) {
                this.message = message;
                return this;
            }

            public BuilderBuild withLeftButton(final StyledDialogButton leftButton) {
                this.leftButton = leftButton;
                return this;
            }

            public BuilderBuild withMiddleButton(final StyledDialogButton middleButton) {
                this.middleButton = middleButton;
                return this;
            }

            public BuilderBuild withEditTextView(final String editText) {
                this.editText = editText;
                return this;
            }

            public BuilderBuild cancelable(final boolean cancelable) {
                this.cancelable = cancelable;
                return this;
            }
        }

        public interface BuilderBuild {
            StyledDialog build();
            BuilderBuild withTitle(String title);
            BuilderBuild withEditTextView(String text);
            BuilderBuild withLeftButton(StyledDialogButton button);
            BuilderBuild withMiddleButton(StyledDialogButton button);
            BuilderBuild cancelable(boolean cancelable);
        }

        public interface BuilderRightButton {
            BuilderBuild withRightButton(StyledDialogButton button);
        }

        public interface BuilderMessage {
            BuilderRightButton withMessage(String message);
        }

        public interface BuilderContext {
            BuilderMessage withContext(Context context);
        }
    }

    /**
     * The listener gets the dialog so the handler can call getEditTextString or dismiss it.
     */
    public interface OnClickListener {
        void onClick(final StyledDialog dialog);
    }
}
