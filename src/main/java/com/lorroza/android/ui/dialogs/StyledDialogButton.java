/*
 * Immutable description of one dialog button: text, optional colour resource id and optional click
 * listener. StyledDialog reads these to fill its button views. The builder's colour and action
 * setters each overwrite the previous value, so the last call wins.
 */
package com.lorroza.android.ui.dialogs;

import com.lorroza.android.ui.R;

 public class StyledDialogButton {

    private final StyledDialog.OnClickListener onClickListener;
    private final String text;
    /**
     * A colour resource id; null leaves the view's default text colour.
     */
    private final Integer color;

     private StyledDialogButton(String text, Integer color, StyledDialog.OnClickListener onClickListener) {
         this.text = text;
         this.color = color;
         this.onClickListener = onClickListener;
     }

    public String getText() {
        return text;
    }

    public StyledDialog.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public Integer getColor() {
        return color;
    }

     public static class Builder {

        private String text;
        private StyledDialog.OnClickListener onClickListener;
        private Integer color;

         public static Builder newBuilder (final String buttonText) {
             return new Builder(buttonText);
         }

         private Builder(final String buttonText) {
             this.text = buttonText;
         }

        /**
         * Overwrites any colour set earlier, including the neutral one.
         */
        public Builder setAsNegativeButton () {
            this.color = R.color.dialog_negative_button;
            return this;
        }

        /**
         * Overwrites any colour set earlier, including the negative one.
         */
        public Builder setAsNeutralButton () {
            this.color = R.color.dialog_neutral_button;
            return this;
        }

        /**
         * Replaces any listener set earlier. A later setOnClickListener replaces this cancel
         * action in turn.
         */
        public Builder setActionAsCancel () {
            this.onClickListener = new StyledDialog.OnClickListener() {
                @Override
                public void onClick(final StyledDialog dialog) {
                    dialog.cancel();
                }
            };

            return this;
        }

        public Builder setOnClickListener (final StyledDialog.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

         /**
          * Takes the builder's current values, so changing the builder afterwards does not affect
          * this button.
          */
         public StyledDialogButton build () {
             return new StyledDialogButton(
                     text,
                     this.color,
                     this.onClickListener
             );
         }
     }
}
