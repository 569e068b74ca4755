/*
 * Builds and posts a notification whose expanded view is a custom layout showing a title, a
 * message and up to three buttons. The staged Builder makes callers supply context, channel id,
 * channel name, notification id, icon and title in that order; after that come optional settings
 * and build(). getNotificationBuilder fills a RemoteViews from the stored fields and returns a
 * NotificationCompat.Builder, registering the channel first on API 26 and up. show() builds and
 * posts it under notificationId, and the static cancel removes a notification by that same id.
 */
package com.lorroza.android.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lorroza.android.ui.R;

/**
 * Class for creating a fully styled notification with up to three buttons.
 */
@SuppressWarnings("WeakerAccess")
public class StyledNotification {

    private final Context context;
    /**
     * Key passed to NotificationManager.notify; posting again with the same id replaces the shown
     * notification, and cancel needs this value.
     */
    private final int notificationId;
    private final String channelId;
    private final String channelName;
    private final int icon;
    private final String title;
    private final String message;
    /**
     * Only read when the channel is created on API 26 and up; BuilderSteps defaults it to
     * IMPORTANCE_DEFAULT.
     */
    private int importance;
    private final StyledNotificationButton leftButton;
    private final StyledNotificationButton middleButton;
    private final StyledNotificationButton rightButton;

    private StyledNotification(Context context,
                               int notificationId,
                               String channelId,
                               String channelName,
                               int icon,
                               String title,
                               String message,
                               int importance,
                               StyledNotificationButton leftButton,
                               StyledNotificationButton middleButton,
                               StyledNotificationButton rightButton) {
        this.context = context;
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.channelName = channelName;
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.importance = importance;
        this.leftButton = leftButton;
        this.middleButton = middleButton;
        this.rightButton = rightButton;
    }

    /**
     * Returns an unposted builder so callers can customise it further before passing build() to
     * show(Notification); each call makes a fresh RemoteViews.
     */
    public NotificationCompat.Builder getNotificationBuilder() {
        // The layout must contain the title, message and three button ids that populateViews
        // writes to.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.styled_notification_layout);
        populateViews(remoteViews);
        // A null message becomes "" for the standard collapsed text, while the custom expanded
        // view hides the message view instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message != null ? message : "")
                .setCustomBigContentView(remoteViews);


        // Channels exist only from API 26; registering here on every call means the channel exists
        // before show() posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(channelId);
        }

        return builder;
    }

    public void show() {
        show(getNotificationBuilder().build());
    }

    /**
     * Does not create the channel itself, so on API 26 and up it relies on getNotificationBuilder
     * or other code having registered channelId already.
     */
    public void show(Notification notification) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Static so a notification can be removed with only its id and a Context, without the original
     * StyledNotification.
     */
    public static void cancel(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Each helper touches only its own view id, so the call order does not change the result; any
     * null text or button hides its view.
     */
    private void populateViews(RemoteViews remoteViews) {
        populateTextViews(remoteViews, R.id.styled_notification_title, title);
        populateTextViews(remoteViews, R.id.styled_notification_message, message);

        populateButtonView(remoteViews, R.id.styled_notification_right_button, rightButton);

        populateButtonView(remoteViews, R.id.styled_notification_left_button, leftButton);

        populateButtonView(remoteViews, R.id.styled_notification_middle_button, middleButton);
    }

    /**
     * Only null hides the view; an empty string is still set and the view stays visible.
     */
    private void populateTextViews(RemoteViews remoteViews, int resId, String text) {
        if (text != null) {
            remoteViews.setCharSequence(resId, "setText", text);
        } else {
            remoteViews.setViewVisibility(resId, View.GONE);
        }
    }

    /**
     * The button's color is a color resource id, resolved through the Context's resources; when it
     * is null the layout's own text color stays.
     */
    private void populateButtonView(RemoteViews remoteViews,
                                    int buttonResId, StyledNotificationButton button) {
        if (button != null) {
            remoteViews.setCharSequence(buttonResId, "setText", button.getText());
            if (button.getColor() != null) {
                remoteViews.setTextColor(buttonResId, context.getResources().getColor(button.getColor()));
            }
            remoteViews.setOnClickPendingIntent(buttonResId, button.getPendingIntent());
        } else {
            remoteViews.setViewVisibility(buttonResId, View.GONE);
        }
    }

    /**
     * Staged builder: newBuilder() returns BuilderSteps typed as BuilderContext, and each required
     * step returns the next interface, so
     * newBuilder().withContext(c).withChannelId("a").withChannelName("A").withId(1).withIcon(i).withTitle("t").build()
     * compiles, but calling build() before withTitle does not.
     */
    public static class Builder {

        /**
         * Not instantiable; newBuilder is the only entry point.
         */
        private Builder() {
        }

        public static BuilderContext newBuilder() {
            return new BuilderSteps();
        }

        public interface BuilderContext {

            BuilderChannelId withContext(Context context);

        }

        public interface BuilderChannelId {

            BuilderChannelName withChannelId(String channelId);

        }

        public interface BuilderChannelName {

            BuilderId withChannelName(String channelName);

        }

        public interface BuilderId {

            BuilderIcon withId(int id);

        }

        public interface BuilderIcon {

            BuilderTitle withIcon(int icon);

        }

        public interface BuilderTitle {

            BuilderBuild withTitle(String title);

        }

        /**
         * The last stage: optional setters return BuilderBuild, so they chain in any order, and
         * calling one twice keeps the last value.
         */
        public interface BuilderBuild {

            StyledNotification build();

            BuilderBuild withRightButton(StyledNotificationButton rightButton);

            BuilderBuild withMessage(String message);

            BuilderBuild withImportance(int importance);

            BuilderBuild withLeftButton(StyledNotificationButton leftButton);

            BuilderBuild withMiddleButton(StyledNotificationButton middleButton);
        }



        /**
         * One mutable object implements every stage and each step returns this, so all values
         * collect in these fields until build() copies them.
         */
        private static class BuilderSteps implements
                BuilderContext,
                BuilderChannelId,
                BuilderChannelName,
                BuilderId,
                BuilderIcon,
                BuilderTitle,
                BuilderBuild {

            private Context context;
            private int id;
            private int icon;
            private String channelId;
            private String channelName;
            private String title;
            private String message;
            /**
             * Used when withImportance is never called.
             */
            private int importance = NotificationManager.IMPORTANCE_DEFAULT;
            private StyledNotificationButton rightButton;
            private StyledNotificationButton leftButton;
            private StyledNotificationButton middleButton;

            @Override
            public StyledNotification build() {
                // Constructor order is left, middle, right, unlike the field order here, so keep
                // the arguments aligned by name.
                return new StyledNotification(
                        context,
                        id,
                        channelId,
                        channelName,
                        icon,
                        title,
                        message,
                        importance,
                        leftButton,
                        middleButton,
                        rightButton);
            }

            @Override
            public BuilderChannelName withChannelId(String channelId) {
                this.channelId = channelId;
                return this;
            }

            @Override
            public BuilderId withChannelName(String channelName) {
                this.channelName = channelName;
                return this;
            }

            @Override
            public BuilderChannelId withContext(Context context) {
                this.context = context;
                return this;
            }

            @Override
            public BuilderBuild withRightButton(StyledNotificationButton rightButton) {
                this.rightButton = rightButton;
                return this;
            }

            @Override
            public BuilderBuild withTitle(String title) {
                this.title = title;
                return this;
            }

            @Override
            public BuilderTitle withIcon(int icon) {
                this.icon = icon;
                return this;
            }

            @Override
            public BuilderBuild withMessage(String message) {
                this.message = message;
                return this;
            }

            @Override
            public BuilderBuild withImportance(int importance) {
                this.importance = importance;
                return this;
            }

            @Override
            public BuilderBuild withLeftButton(StyledNotificationButton leftButton) {
                this.leftButton = leftButton;
                return this;
            }

            @Override
            public BuilderBuild withMiddleButton(StyledNotificationButton middleButton) {
                this.middleButton = middleButton;
                return this;
            }

            @Override
            public BuilderIcon withId(int id) {
                this.id = id;
                return this;
            }
        }
    }

}
