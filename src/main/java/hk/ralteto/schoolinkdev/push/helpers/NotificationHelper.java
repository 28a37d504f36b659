/*
 * Builds and posts the app's system notifications for chat, emergency, school message, schedule
 * and staff-leave pushes. Each handler builds through createNotificationBuilder, which attaches a
 * launch intent carrying the payload extras and applies the user's sound and vibration
 * preferences. Each handler then posts through showNotification, which uses the shared tag
 * "SchooLinkLog" with a fixed ID per kind and updates the launcher badge. The channel ID is the
 * default customer's ID, so on Android 8.0+ ensureNotificationChannel must have created that
 * channel before builders post to it. PopupNotificationHelper overrides the handlers to add popups
 * after calling these versions.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.InboxStyle;
import androidx.core.app.NotificationCompat.WearableExtender;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {

    /**
     * Obtained from the constructor's context; showNotification posts every notification through
     * it.
     */
    public NotificationManagerCompat notificationManager;
    public Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Does nothing below API 26. Otherwise it creates or reuses the channel whose ID is the
     * default customer's ID and whose name is that customer's name, then registers it. It returns
     * without change if there is no default customer or no notification service.
     */
    public static void ensureNotificationChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(context);
            if (customerInfo == null) {
                return;
            }

            String name = customerInfo.getName();
            String id = Integer.toString(customerInfo.customerID);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            NotificationChannel channel = notificationManager.getNotificationChannel(id);
            if (channel == null) {
                channel = new NotificationChannel(id, name, importance);
            }
            SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
            // These keys and their default of true must match the ones read in
            // createNotificationBuilder.
            boolean notificationSound = preferences.getBoolean("notificationSound", true);
            boolean notificationVibration = preferences.getBoolean("notificationVibration", true);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            channel.setVibrationPattern(vibrationPattern);
            // Vibration is enabled whenever the vibration preference is true, whatever the sound
            // setting is. When it is false, neither branch runs and enableVibration is not called.
            if (notificationSound && notificationVibration) {
                channel.enableVibration(true);
            } else if (!notificationSound && notificationVibration) {
                channel.enableVibration(true);
            }

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Requires a default customer, because its ID names the channel. The package's launch intent
     * is used so that a tap reopens the app's entry activity. The extras carry an OPEN_FROM_* flag
     * and often the raw payload, which the launched activity uses to tell what opened it.
     */
    public Builder createNotificationBuilder(String title, String message, Bundle extras) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);

        // A time-based request code gives each notification its own PendingIntent, so its extras
        // are kept.
        PendingIntent contentIntent = PendingIntentHelper.getActivityPendingIntent(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel ID must match the one that ensureNotificationChannel registers.
        String id = Integer.toString(CustomerInfo.getDefaultCustomer(context).customerID);

        Builder builder = new Builder(context, id)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setContentIntent(contentIntent);

        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        boolean notificationSound = preferences.getBoolean("notificationSound", true);
        boolean notificationVibration = preferences.getBoolean("notificationVibration", true);
        // Mapping: sound and vibration give DEFAULT_ALL; vibration only gives lights and vibrate;
        // sound only gives lights and sound; neither gives lights only. On Android 8.0+ the
        // channel's own settings govern sound and vibration instead of these defaults.
        if (notificationSound && notificationVibration) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else if (!notificationSound && notificationVibration) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        } else if (notificationSound) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        return builder;
    }

    /**
     * Tag "SchooLinkLog" plus the ID identifies the notification, so posting again with the same
     * ID replaces the earlier one. IDs in use: 0 unread summary, 2 re-alert, 4 schedule, 5
     * emergency, 6 chat, 8 staff leave, and 1, 3, 7 from PushNotificationHelper.
     */
    public void showNotification(int id, Builder builder, int badgeCount) {

        builder.setNumber(badgeCount);
        Notification notification = builder.build();

        notificationManager.notify("SchooLinkLog", id, notification);

        // ShortcutBadger gets both the built notification and the plain count, so the badge shows
        // badgeCount either way.
        ShortcutBadger.applyNotification(context, notification, badgeCount);
        ShortcutBadger.applyCount(context, badgeCount);
    }

    /**
     * Sends an implicit broadcast that carries only the action string and no extras. Receivers
     * registered for that action decide what to refresh.
     */
    public void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Stores or updates the chat message before any check, so it is saved even when no
     * notification appears. It returns early for the user's own messages, or when
     * "selected-chat-group-id" is nonzero (0 means no group is open). Those early returns also
     * skip the chat broadcast.
     */
    public void handleChatMessage(JsonObject jsonObject) {

        AppUser user = AppUser.getDefaultUser();
        ChatMessages message = ChatMessages.createOrUpdateMessage(user, jsonObject);

        // skip messages sent by the current user
        if (message.userID == user.userID) return;

        // check chat group is showing or not
        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        int selectedChatGroupID = preferences.getInt("selected-chat-group-id", 0);
        if (selectedChatGroupID != 0) return;

        String title = "Chat";
        if (message.getUser() != null) {
            title = message.getUser().getName();
        }
        String notificationText = message.content;
        // The title falls back to "Chat" when the message has no user. The expanded inbox view
        // shows notificationString, while the collapsed text is the raw content.
        String summaryText = message.notificationString();

        InboxStyle inboxStyle = new InboxStyle();
        inboxStyle.addLine(summaryText);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_CHAT", true);
        // The whole payload is passed as JSON so the launched activity can open the matching chat.
        bundle.putString("chat", jsonObject.toString());

        Builder builder = createNotificationBuilder(title, notificationText, bundle);
        builder.setStyle(inboxStyle);

        // The fixed ID 6 means each new chat notification replaces the previous one; the badge is
        // set to 1.
        showNotification(6, builder, 1);

        sendBroadcastAction("hk.schoolink.chat.push.action");
    }

    /**
     * The payload must hold "title" and "content". Gson's get returns null for a missing member,
     * so getAsString would then throw. The notification uses ID 5, so each emergency replaces the
     * previous one.
     */
    public void handleEmergency(JsonObject jsonObject) {

        InboxStyle inboxStyle = new InboxStyle();

        String defaultTitle = context.getString(R.string.menu_emergency);
        String defaultContent = context.getString(R.string.menu_emergency);

        String title = jsonObject.get("title").getAsString();
        String content = jsonObject.get("content").getAsString();
        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_EMERGENCY", true);
        extras.putString("emergency", jsonObject.toString());

        Builder builder = createNotificationBuilder(title, content, extras);
        builder.setStyle(inboxStyle);

        showNotification(5, builder, 1);
    }

    //show unread message summary notification
    public void showUnreadMessages(List<AppUser> appUsers, int messageID, String messageTitle, MessageTypes messageType) {
        // Builds the summary notification with ID 0. It adds one line per recipient user, then
        // lines for up to the first five stored unread messages (indices 0 to 4), skipping
        // messages whose user is not found. For example, 7 unread messages add five lines and set
        // the summary "+3 More".
        try {

            InboxStyle inboxStyle = new InboxStyle();
            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_NOTIFICATION", true);

            String contentText = "";
            for (AppUser user : appUsers) {
                inboxStyle.addLine(user.getName() + ": " + messageTitle);
                // contentText ends up as the last user's line, or stays empty when appUsers is
                // empty.
                contentText = user.getName() + ": " + messageTitle;
            }

            List<Messages> unreadMessages = Messages.getAllUnreadMessages();
            if (unreadMessages.size() > 0) {

                for (int index = 0; index < unreadMessages.size(); index++) {
                    Messages msg = unreadMessages.get(index);
                    AppUser appUser = AppUser.findUser(msg.userID);
                    if (appUser != null)
                        inboxStyle.addLine(appUser.getName() + ": " + msg.getTitle());
                    if (index == 4)
                        break;
                }
                if (unreadMessages.size() > 4)
                    inboxStyle.setSummaryText("+" + (unreadMessages.size() - 4) + " More");
            } else {
                // Deep-link extras are added only when nothing unread is stored and exactly one
                // user is addressed. Otherwise a tap opens the app with just
                // OPEN_FROM_NOTIFICATION.
                if (appUsers.size() == 1) {
                    extras.putInt("Message", messageID);
                    extras.putInt("MessageType", messageType.messageTypeID);
                    extras.putInt("USER", appUsers.get(0).userID);
                }
            }

            String id = Integer.toString(CustomerInfo.getDefaultCustomer(context).customerID);

            Builder builder = createNotificationBuilder(messageType.getName(), contentText, extras);
            builder.setStyle(inboxStyle);

            BigTextStyle wearableStyle = new BigTextStyle();
            // Wearables get a second page that repeats the type name and content text as big text.
            wearableStyle.setBigContentTitle(messageType.getName()).bigText(contentText);

            Notification secondPageNotification =
                    new Builder(context, id)
                            .setStyle(wearableStyle)
                            .build();

            WearableExtender wearableExtender = new WearableExtender().addPage(secondPageNotification);
            builder.extend(wearableExtender);

            // The badge counts stored unread messages plus recipients; for example, 3 unread and 2
            // users give 7.
            showNotification(0, builder, unreadMessages.size() + appUsers.size());

            // notify listeners that a push message arrived
            sendBroadcastAction("hk.schoolink.push.action");

        } catch (SecurityException sex) {
            // Exceptions are only logged and never reach the caller, and any failure before the
            // broadcast also skips it.
            sex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //show new message notification
    public void showMessages(List<AppUser> appUsers, int messageID, String messageTitle, MessageTypes messageType) {
        // Posts the re-alert notification with fixed ID 2 and badge 1, without the unread list or
        // wear page. For a single user it adds Message and USER extras but no MessageType.
        // Failures are logged and swallowed, as in showUnreadMessages.
        try {
            InboxStyle inboxStyle = new InboxStyle();
            String contentText = "";
            for (AppUser user : appUsers) {
                inboxStyle.addLine(user.getName() + ": " + messageTitle);
                contentText = user.getName() + ": " + messageTitle;
            }

            Bundle extras = new Bundle();
            extras.putBoolean("OPEN_FROM_NOTIFICATION", true);
            if (appUsers.size() == 1) {
                extras.putInt("Message", messageID);
                extras.putInt("USER", appUsers.get(0).userID);
            }

            Builder builder = createNotificationBuilder(messageType.getName(), contentText, extras);

            showNotification(2, builder, 1);

            // notify listeners that a push message arrived
            sendBroadcastAction("hk.schoolink.push.action");

        } catch (SecurityException sex) {
            sex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The payload must hold "action". Only "newSubstitution" takes title and content from the
     * payload; any other action shows the menu_schedule title and the new-substitution string. The
     * notification uses ID 4.
     */
    public void handleSchedule(JsonObject jsonObject) {

        InboxStyle inboxStyle = new InboxStyle();

        String defaultTitle = context.getString(R.string.menu_schedule);
        String defaultContent = context.getString(R.string.schedule_new_substitution_title);

        String title = defaultTitle;
        String content = defaultContent;

        String action = jsonObject.get("action").getAsString();
        if (action.equals("newSubstitution")) {
            title = jsonObject.get("title").getAsString();
            content = jsonObject.get("content").getAsString();
        }

        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_SCHEDULE", true);
        extras.putString("schedule", jsonObject.toString());

        Builder builder = createNotificationBuilder(title, content, extras);
        builder.setStyle(inboxStyle);

        showNotification(4, builder, 1);
    }

    /**
     * The resource strings are always overwritten, so the payload must hold "title" and "content".
     * The notification uses ID 8.
     */
    public void handleTeacherLeave(JsonObject jsonObject) {

        InboxStyle inboxStyle = new InboxStyle();

        String title = context.getString(R.string.menu_staff_leave);
        String content = context.getString(R.string.menu_staff_leave);

        title = jsonObject.get("title").getAsString();
        content = jsonObject.get("content").getAsString();

        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_TEACHER_LEAVE", true);
        extras.putString("teacherLeave", jsonObject.toString());

        Builder builder = createNotificationBuilder(title, content, extras);
        builder.setStyle(inboxStyle);

        showNotification(8, builder, 1);
    }
}
