/*
 * Immutable description of one notification button, made up of its label, an optional color
 * resource id and the PendingIntent fired on tap. Builder takes the label up front, then optional
 * color and intent; StyledNotification reads these through the getters when it fills each button
 * view.
 */
package com.lorroza.android.ui.notifications;

import android.app.PendingIntent;

import com.lorroza.android.ui.R;

public class StyledNotificationButton {
    private final String text;
    /**
     * Boxed so null can mean no color chosen; it holds a resource id, not a color value.
     */
    private final Integer color;
    private final PendingIntent pendingIntent;

    private StyledNotificationButton(String text, Integer color, PendingIntent pendingIntent) {
        this.text = text;
        this.color = color;
        this.pendingIntent = pendingIntent;
    }

    public String getText() {
        return text;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public Integer getColor() {
        return color;
    }

    public static class Builder {

        private Integer color;
        private String buttonText;
        private PendingIntent pendingIntent;

        public static Builder newBuilder(String buttonText) {
            return new Builder(buttonText);
        }

        private Builder(String buttonText) {
            this.buttonText = buttonText;
        }

        /**
         * Sets a color resource; calling this and setAsNeutralButton leaves whichever ran last,
         * and calling neither keeps the layout's default color.
         */
        public Builder setAsNegativeButton() {
            this.color = R.color.dialog_negative_button;
            return this;
        }

        public Builder setAsNeutralButton() {
            this.color = R.color.dialog_neutral_button;
            return this;
        }

        /**
         * Takes a PendingIntent, not a listener; StyledNotification attaches it with
         * setOnClickPendingIntent.
         */
        public Builder setOnClickListener(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public StyledNotificationButton build() {
            return new StyledNotificationButton(buttonText,
                    color,
                    pendingIntent);
        }


    }
}
