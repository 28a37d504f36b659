/*
 * Extends NotificationHelper so that, after the normal notification is posted, some pushes also
 * bring an activity to the front. Emergencies always open ReceiveEmergencyActivity and schedule
 * pushes always open SchedulePopupActivity. School messages open PopupActivity once per recipient,
 * but only when the "notificationPopup" preference (default false) is on. Chat and staff-leave
 * pushes behave as in the parent. Each start adds FLAG_ACTIVITY_NEW_TASK, which Android requires
 * when starting an activity from a non-activity context, and keeps the popup out of recents.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.List;

public class PopupNotificationHelper extends NotificationHelper {

    public SharedPreferences preferences;

    public PopupNotificationHelper(Context context) {
        super(context);
        this.preferences = PreferenceHelper.getSharedPreferences(context);
    }

    @Override
    public void handleChatMessage(JsonObject jsonObject) {
        String message = jsonObject.toString();
        super.handleChatMessage(jsonObject);
    }

    @Override
    public void handleEmergency(JsonObject jsonObject) {
        String message = jsonObject.toString();
        super.handleEmergency(jsonObject);

        // The parent runs first, so the notification is already posted even if this read throws.
        // PushDataHelper stores recordID as a string, and Gson's getAsInt parses numeric strings,
        // so "12" becomes 12.
        int recordID = jsonObject.get("recordID").getAsInt();
        Intent intent = new Intent(context, ReceiveEmergencyActivity.class);
        intent.putExtra("userID", 0);
        intent.putExtra("recordID", recordID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    //show unread message summary notification
    @Override
    public void showUnreadMessages(List<AppUser> appUsers, int messageID, String messageTitle, MessageTypes messageType) {
        super.showUnreadMessages(appUsers, messageID, messageTitle, messageType);

        // The preference is read on every call, so changing it takes effect without rebuilding the
        // helper.
        boolean popupModeActived = preferences.getBoolean("notificationPopup", false);
        if (popupModeActived) {
            for (AppUser appUser : appUsers) {
                // Each addressed user gets a separate popup for the same message; for example, two
                // users start PopupActivity twice.
                showPopup(appUser.userID, messageID);
            }
        }
    }

    //show new message notification
    @Override
    public void showMessages(List<AppUser> appUsers, int messageID, String messageTitle, MessageTypes messageType) {
        super.showMessages(appUsers, messageID, messageTitle, messageType);

        boolean popupModeActived = preferences.getBoolean("notificationPopup", false);
        if (popupModeActived) {
            for (AppUser appUser : appUsers) {
                showPopup(appUser.userID, messageID);
            }
        }
    }

    @Override
    public void handleSchedule(JsonObject jsonObject) {
        super.handleSchedule(jsonObject);

        // The payload must hold "substituteScheduleID"; if it is missing, this throws after the
        // notification is already shown.
        int id = jsonObject.get("substituteScheduleID").getAsInt();
        Intent intent = new Intent(context, SchedulePopupActivity.class);
        intent.putExtra("substituteScheduleID", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    public void handleTeacherLeave(JsonObject jsonObject) {
        String message = jsonObject.toString();
        super.handleTeacherLeave(jsonObject);
    }

    public void showPopup(int userID, int messageID) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("messageID", messageID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
