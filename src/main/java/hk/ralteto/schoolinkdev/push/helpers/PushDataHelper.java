/*
 * Converts the flat string Bundle of a push payload into the JsonObject shape that the
 * notification handlers read. The payload kind is picked by the first marker key found, tested in
 * a fixed order: leaveApplicationID, messageID, booking, schedule, emergency, chat,
 * contactRecordID, leaveReactUrl, portfolio, isWebView. A bundle with several markers is therefore
 * treated as the earliest kind. A bundle with none of these keys gives an empty object.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public class PushDataHelper {

    public static JsonObject toJsonObject(@NonNull Bundle bundle) {

        JsonObject jsonObject = new JsonObject();
        if (bundle.containsKey("leaveApplicationID")) {
            // A missing string key becomes a JSON null member rather than an absent one, so a
            // has() check still returns true for it.
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("content", bundle.getString("content"));
            // Each kind's action comes from its own key (leaveAction, scheduleAction,
            // bookingAction, contactAction) but is stored under the shared name "action" that the
            // handlers test.
            jsonObject.addProperty("action", bundle.getString("leaveAction"));
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric value;
            // "42" gives 42. The same holds for every ID parsed below.
            jsonObject.addProperty("leaveApplicationID", Integer.parseInt(bundle.getString("leaveApplicationID")));
        } else if (bundle.containsKey("messageID")) {
            int messageID = Integer.parseInt(bundle.getString("messageID"));
            int messageTypeID = Integer.parseInt(bundle.getString("messageTypeID"));
            String messageTitle = bundle.getString("messageTitle");
            String usersStr = bundle.getString("users");
            // "re-alert" is a presence flag, so any value counts, even an empty one. It is copied
            // only when present, which lets consumers test it with has().
            boolean realert = bundle.containsKey("re-alert");

            jsonObject.addProperty("messageID", messageID);
            jsonObject.addProperty("messageTypeID", messageTypeID);
            jsonObject.addProperty("messageTitle", messageTitle);
            // The users value stays a raw string; AppUser.findUsers turns it into user records
            // later.
            jsonObject.addProperty("users", usersStr);

            if (realert) {
                jsonObject.addProperty("re-alert", true);
            }
        } else if (bundle.containsKey("booking")) {
            // For bookings only the action is kept; handleBooking reads nothing else.
            jsonObject.addProperty("action", bundle.getString("bookingAction"));
        } else if (bundle.containsKey("schedule")) {
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("content", bundle.getString("content"));
            jsonObject.addProperty("action", bundle.getString("scheduleAction"));
            jsonObject.addProperty("substituteScheduleID", Integer.parseInt(bundle.getString("substituteScheduleID")));
        } else if (bundle.containsKey("emergency")) {
            // recordID is kept as a string; handleEmergency in PopupNotificationHelper reads it
            // back with getAsInt.
            jsonObject.addProperty("recordID", bundle.getString("recordID"));
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("content", bundle.getString("content"));
        } else if (bundle.containsKey("chat")) {

            // The chat fields go into chatMessage, which is returned as the chat message itself.
            JsonObject chatMessage = new JsonObject();
            // The bundle key chatMessageID is renamed to messageID in the chat object.
            chatMessage.addProperty("messageID", Integer.parseInt(bundle.getString("chatMessageID")));
            chatMessage.addProperty("groupID", Integer.parseInt(bundle.getString("groupID")));
            chatMessage.addProperty("userID", Integer.parseInt(bundle.getString("userID")));
            chatMessage.addProperty("content", bundle.getString("content"));
            chatMessage.addProperty("attachmentName", bundle.getString("attachmentName"));
            chatMessage.addProperty("attachmentType", bundle.getString("attachmentType"));
            chatMessage.addProperty("attachmentPath", bundle.getString("attachmentPath"));
            chatMessage.addProperty("attachmentThumbPath", bundle.getString("attachmentThumbPath"));
            chatMessage.addProperty("lastUpdateTime", bundle.getString("lastUpdateTime"));
            chatMessage.addProperty("status", bundle.getString("status"));
            jsonObject = chatMessage;
        } else if (bundle.containsKey("contactRecordID")) {
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("content", bundle.getString("content"));
            jsonObject.addProperty("action", bundle.getString("contactAction"));
            jsonObject.addProperty("contactRecordID", Integer.parseInt(bundle.getString("contactRecordID")));
        } else if (bundle.containsKey("leaveReactUrl")) {
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("content", bundle.getString("content"));
            jsonObject.addProperty("leaveReactUrl", bundle.getString("leaveReactUrl"));
        } else if (bundle.containsKey("portfolio")) {
            jsonObject.addProperty("title", bundle.getString("title"));
        } else if (bundle.containsKey("isWebView")) {
            jsonObject.addProperty("title", bundle.getString("title"));
            jsonObject.addProperty("path", bundle.getString("path"));
        }

        return jsonObject;
    }
}
