/*
 * Turns parsed push payloads for leave applications, contact records, bookings and school messages
 * into notifications through a plain or popup NotificationHelper. It then stops the
 * BaseNotificationService hosting the work. The leave, contact and booking handlers always call
 * stopSelf, while message dispatch does so only when stopServiceWhenDone is true.
 * handlePushMessage looks up the message type locally; if the type is unknown, it requests message
 * types from the server and dispatches from the callback.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.MessageTypesCallbackAdapter;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.BaseNotificationService;

import java.util.List;

public class PushNotificationHelper {

    public NotificationHelper notificationHelper;
    public BaseNotificationService service;
    /**
     * The constructor always overwrites this default.
     */
    public boolean stopServiceWhenDone = true;

    public PushNotificationHelper(NotificationHelper notificationHelper, BaseNotificationService service, boolean stopServiceWhenDone) {
        this.notificationHelper = notificationHelper;
        this.service = service;
        this.stopServiceWhenDone = stopServiceWhenDone;
    }

    /**
     * The payload must hold "action". Only "newLeaveApplication" uses the payload's title and
     * content; any other action shows the resource strings. The notification uses ID 1 and carries
     * the whole JSON under LeaveApplication.
     */
    public void handleLeave(JsonObject jsonObject) {
        NotificationHelper helper = notificationHelper;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String title = helper.context.getString(R.string.menu_leave_application);
        String content = helper.context.getString(R.string.leave_notification_message);
        if (jsonObject.get("action").getAsString().equals("newLeaveApplication")) {
            title = jsonObject.get("title").getAsString();
            content = jsonObject.get("content").getAsString();
        }
        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_LEAVE_NOTIFICATION", true);
        extras.putString("LeaveApplication", jsonObject.toString());

        NotificationCompat.Builder builder = helper.createNotificationBuilder(title, content, extras);
        builder.setStyle(inboxStyle);
        helper.showNotification(1, builder, 1);
        service.stopSelf();
    }

    /**
     * Only "newContactRecord" uses the payload's title and content; otherwise the
     * menu_leave_application and leave_notification_message strings are shown. The notification
     * uses ID 7 and carries only the OPEN_FROM_CONTACT flag.
     */
    public void handleContact(JsonObject jsonObject) {
        NotificationHelper helper = notificationHelper;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String title = helper.context.getString(R.string.menu_leave_application);
        String content = helper.context.getString(R.string.leave_notification_message);
        if (jsonObject.get("action").getAsString().equals("newContactRecord")) {
            title = jsonObject.get("title").getAsString();
            content = jsonObject.get("content").getAsString();
        }
        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_CONTACT", true);

        NotificationCompat.Builder builder = helper.createNotificationBuilder(title, content, extras);
        builder.setStyle(inboxStyle);
        helper.showNotification(7, builder, 1);
        service.stopSelf();
    }

    public void handleBooking(JsonObject jsonObject) {
        NotificationHelper helper = notificationHelper;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String content;
        // Any action other than "newBooking", including unknown ones, shows the approved text. The
        // notification uses ID 3.
        if (jsonObject.get("action").getAsString().equals("newBooking")) {
            content = helper.context.getString(R.string.booking_notification_new);
        } else {
            content = helper.context.getString(R.string.booking_notification_approved);
        }
        inboxStyle.addLine(content);

        Bundle extras = new Bundle();
        extras.putBoolean("OPEN_FROM_BOOKING", true);

        NotificationCompat.Builder builder = helper.createNotificationBuilder(helper.context.getString(R.string.booking_notification_title), content, extras);
        builder.setStyle(inboxStyle);
        helper.showNotification(3, builder, 1);
        service.stopSelf();
    }

    /**
     * A re-alert goes to showMessages (ID 2, badge 1); anything else goes to the unread summary
     * (ID 0). This is called either directly or from the message-types callback.
     */
    public final void dispatchMessages(boolean reAlert, List<AppUser> appUsers, int messageID, String messageTitle, MessageTypes messageTypes) {
        if (reAlert) {
            notificationHelper.showMessages(appUsers, messageID, messageTitle, messageTypes);
        } else {
            notificationHelper.showUnreadMessages(appUsers, messageID, messageTitle, messageTypes);
        }
        if (stopServiceWhenDone == true) {
            service.stopSelf();
        }
    }

    public void handlePushMessage(JsonObject jsonObject) {
        // A presence test, matching how PushDataHelper copies "re-alert".
        final boolean reAlert = jsonObject.has("re-alert");
        // "messageID" must be present. When "messageTypeID" is absent, the method returns without
        // a notification and without calling stopSelf.
        final int messageID = jsonObject.get("messageID").getAsInt();
        if (!jsonObject.has("messageTypeID")) {
            return;
        }

        final int messageTypeID = jsonObject.get("messageTypeID").getAsInt();
        String usersString = jsonObject.get("users").getAsString();
        final String messageTitle = jsonObject.get("messageTitle").getAsString();
        final List<AppUser> appUsers = AppUser.findUsers(usersString);

        MessageTypes types = MessageTypes.findMessageType(messageTypeID);
        if (types == null) {
            // message type unknown locally: reload the message types first
            AppManager.UpdateCallback updateCallback = new AppManager.UpdateCallback() {
                @Override
                public void onUpdateNeeded() {
                    // The lookup runs again after the reload. If the type is still unknown, null
                    // reaches the helper, whose messageType.getName() throws inside its try and is
                    // only logged; stopSelf is still reached when enabled.
                    MessageTypes types = MessageTypes.findMessageType(messageTypeID);
                    dispatchMessages(reAlert, appUsers, messageID, messageTitle, types);
                }
            };
            MessageTypesCallbackAdapter callback = new MessageTypesCallbackAdapter(updateCallback);
            // In this branch, dispatch happens only through updateCallback, which the adapter
            // wraps for the request.
            APIHttpClient.getJsonObject("/api/getMessageTypes", callback);
        } else {
            dispatchMessages(reAlert, appUsers, messageID, messageTitle, types);
        }
    }
}
