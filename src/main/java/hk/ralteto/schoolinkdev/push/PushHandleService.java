/*
 * Handles push payloads delivered as intent extras through the JobIntentService work queue. Each
 * job sets up tracking, API config and the database, stops if there is no default user, builds the
 * helpers, converts the extras to JSON and dispatches on the first matching key in a fixed order.
 * Most cases hand off to PushNotificationHelper or NotificationHelper. Two cases build a simple
 * notification here: one flagged with OPEN_FROM_PORTFOLIO, and one that carries the whole payload
 * for a web view.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushDataHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleService extends BaseNotificationService {

    @Override
    public void onHandleWork(@NonNull Intent intent) {

        SchooLinkApplication application = (SchooLinkApplication) getApplication();
        application.getTracker();
        APIHttpClient.getInstance().loadConfig(this);
        // Set up on every job, before the default-user lookup below reads the database.
        ActiveAndroid.initialize(DatabaseManager.createConfiguration(this));

        // Without a default user the job ends before it reads the payload.
        if (AppUser.getDefaultUser() == null)
            return;

        this.notificationHelper = getNotificationHelper(this);
        // Passes true here, while the MQTT services pass false.
        this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, true);

        // The work intent must carry extras, because getExtras returns null when there are none.
        Bundle intentData = intent.getExtras();
        intentData.toString();
        JsonObject pushData = PushDataHelper.toJsonObject(intentData);

        // A payload that converts to an empty object ends the job.
        if (!(pushData.keySet().size() > 0))
            return;

        // Keys are checked on the raw extras in a fixed order; the first match wins and an
        // unmatched payload shows nothing. This order also covers emergency, portfolio and
        // isWebView, which NotificationService does not handle.
        if (intentData.containsKey("leaveApplicationID")) {
            this.pushNotificationHelper.handleLeave(pushData);
        } else if (intentData.containsKey("messageID")) {
            this.pushNotificationHelper.handlePushMessage(pushData);
        } else if (intentData.containsKey("booking")) {
            this.pushNotificationHelper.handleBooking(pushData);
        } else if (intentData.containsKey("schedule")) {
            this.pushNotificationHelper.notificationHelper.handleSchedule(pushData);
            this.pushNotificationHelper.service.stopSelf();
        } else if (intentData.containsKey("emergency")) {
            this.pushNotificationHelper.notificationHelper.handleEmergency(pushData);
            this.pushNotificationHelper.service.stopSelf();
        } else if (intentData.containsKey("chat")) {
            this.pushNotificationHelper.notificationHelper.handleChatMessage(pushData);
            this.pushNotificationHelper.service.stopSelf();
        } else if (intentData.containsKey("contactRecordID")) {
            this.pushNotificationHelper.handleContact(pushData);
        } else if (intentData.containsKey("leaveReactUrl")) {
            this.pushNotificationHelper.notificationHelper.handleTeacherLeave(pushData);
            this.pushNotificationHelper.service.stopSelf();
        } else if (intentData.containsKey("portfolio")) {
            NotificationHelper helper = this.pushNotificationHelper.notificationHelper;
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // A title is required here: a missing one makes get return null, and getAsString then
            // throws.
            String title = pushData.get("title").getAsString();
            // Adds one blank inbox line; the body passed to the builder is empty too, so the title
            // carries the message.
            style.addLine("");
            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_PORTFOLIO", true);
            NotificationCompat.Builder builder = helper.createNotificationBuilder(title, "", bundle);
            builder.setStyle(style);
            helper.showNotification(9, builder, 1);
            this.pushNotificationHelper.service.stopSelf();
        } else if (intentData.containsKey("isWebView")) {
            NotificationHelper helper = this.pushNotificationHelper.notificationHelper;
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            String title = pushData.get("title").getAsString();
            style.addLine("");
            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", true);
            // The whole payload goes into the notification extras as a JSON string, next to the
            // web-view flag.
            bundle.putString("webView", pushData.toString());
            NotificationCompat.Builder builder = helper.createNotificationBuilder(title, "", bundle);
            builder.setStyle(style);
            helper.showNotification(10, builder, 1);
            this.pushNotificationHelper.service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
