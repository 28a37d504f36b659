/*
 * Caches chat messages from the server and serves the queries that chat screens and notifications
 * need. handleJSONArray upserts each incoming message in one transaction through
 * createOrUpdateMessage. When that upsert sees a message this user sent that carries a localID, it
 * deletes the matching LocalChatMessages row, so the server copy replaces the local draft. Read
 * state lives in the status column: getUnreadMessageIDs collects the rows not marked "read", and
 * markAllRead sets that value on a given list of IDs. getLastUpdateTime gives the newest stored
 * timestamp, with a fixed early default when the table is empty.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatMessages")
public class ChatMessages extends Model implements Serializable {
  /**
   * The unique server ID; a resync of the same ID overwrites the row.
   */
  @Column(name = "messageID", unique = true) public int messageID;
  @Column(name = "groupID") public int groupID;
  @Column(name = "userID") public int userID;
  @Column(name = "content") public String content;
  @Column(name = "attachmentName") public String attachmentName;
  @Column(name = "attachmentType") public String attachmentType;
  @Column(name = "attachmentPath") public String attachmentPath;
  @Column(name = "attachmentThumbPath") public String attachmentThumbPath;
  @Column(name = "lastUpdateTime") public String lastUpdateTime;
  @Column(name = "isDeleted") public boolean isDeleted;
  @Column(name = "status") public String status;

  public static ChatMessages getGroupLastMessage(int groupID) {
    return new Select().from(ChatMessages.class).where("isDeleted = 0 AND groupID = ?", groupID).orderBy("lastUpdateTime DESC").executeSingle();
  }

  public static ChatMessages createOrUpdateMessage(AppUser currentUser, JsonObject object) {
    // The payload may name the ID either "chatMessageID" or "messageID", and the first is
    // preferred when both are present.
    String messageIDKey = object.has("chatMessageID") ? "chatMessageID" : "messageID";

    int messageID = object.get(messageIDKey).getAsInt();
    ChatMessages message = new Select().from(ChatMessages.class).where("messageID = ?", messageID).executeSingle();

    if (message == null) {
      message = new ChatMessages();
      message.messageID = messageID;
    }

    message.groupID = object.get("groupID").getAsInt();
    message.userID = object.get("userID").getAsInt();
    message.content = APIHelper.getStringValue(object.get("content"));
    message.attachmentName = APIHelper.getStringValue(object.get("attachmentName"));
    message.attachmentType = APIHelper.getStringValue(object.get("attachmentType"));
    message.attachmentPath = APIHelper.getStringValue(object.get("attachmentPath"));
    message.attachmentThumbPath = APIHelper.getStringValue(object.get("attachmentThumbPath"));
    message.lastUpdateTime = object.get("lastUpdateTime").getAsString();
    // The server sends the flag as an integer; only 1 counts as deleted, and the row is kept but
    // hidden from the group queries.
    message.isDeleted = APIHelper.getIntValue(object.get("isDeleted")) == 1;
    message.status = object.get("status").getAsString();

    int localID = APIHelper.getIntValue(object.get("localID"));

    // the server copy of a message sent by this user replaces its local copy
    if (localID != 0 && message.userID == currentUser.userID) {
      new Delete().from(LocalChatMessages.class).where("id = ?", localID).execute();
    }

    message.save();

    return message;
  }

  public static List<ChatMessages> getGroupMessagesPaging(int groupID, int offset) {
    // Pages hold 30 messages, newest first: offset 0 is the first page and offset 60 the third.
    return new Select().from(ChatMessages.class).where("isDeleted = 0 AND groupID = ?", groupID).orderBy("lastUpdateTime DESC").limit(30).offset(offset).execute();
  }

  public ChatUsers getUser() {
    return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
  }

  public static String getLastUpdateTime() {
    ChatMessages chatMessage = new Select().from(ChatMessages.class).orderBy("lastUpdateTime DESC").executeSingle();

    if (chatMessage != null) {
      return chatMessage.lastUpdateTime;
    }

    // Returned when no message is cached, so callers always get a timestamp in the same yyyy-MM-dd
    // HH:mm:ss layout.
    return "2010-01-01 00:00:00";
  }

  public static int countUnread(int groupID) {
    // Counts every row whose status is not "read", deleted ones included, by loading the rows and
    // taking the list size; rows with a NULL status fail the SQL comparison and are not counted.
    List<ChatMessages> unreadMessages = new Select().from(ChatMessages.class).where("groupID = ? AND status <> ?", groupID, "read").execute();
    return unreadMessages.size();
  }

  public static int countAllUnread() {
    List<ChatMessages> unreadMessages = new Select().from(ChatMessages.class).where("status <> ?", "read").execute();
    return unreadMessages.size();
  }

  public static List<Integer> getUnreadMessageIDs(int groupID) {
    List<Integer> messageIDList = new ArrayList<>();
    List<ChatMessages> unreadMessages = new Select().from(ChatMessages.class).where("groupID = ? AND status <> ?", groupID, "read").execute();

    for (ChatMessages chatMessage : unreadMessages) {
      messageIDList.add(chatMessage.messageID);
    }

    return messageIDList;
  }

  public static void markAllRead(List<Integer> messageIDList) {
    // The IDs are joined into the IN clause, so a list of {5,9} updates messages 5 and 9.
    new Update(ChatMessages.class).set("status = ?", "read").where("messageID IN (" + TextUtils.join(",", messageIDList) + ")").execute();
  }

  /**
   * Unlike the group and user syncs, this only upserts and never deletes messages missing from the
   * array.
   */
  public static void handleJSONArray(AppUser currentUser, JsonArray encryptedMessages) {
    ActiveAndroid.beginTransaction();

    try {
      // create or update messages
      for (int i = 0; i < encryptedMessages.size(); i ++) {
        JsonObject encryptedMessage = encryptedMessages.get(i).getAsJsonObject();
        ChatMessages.createOrUpdateMessage(currentUser, encryptedMessage);
      }

      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // If any message fails, the whole batch rolls back, including the LocalChatMessages
      // deletions done along the way.
      ActiveAndroid.endTransaction();
    }
  }

  public String lastUpdateTimeDisplay() {
    return DateTimeHelper.convertToFormat(lastUpdateTime, "yyyy-MM-dd HH:mm:ss", "dd MMM HH:mm");
  }

  public String getPreviewMessage(Context context) {
    if (attachmentName != null && !attachmentName.isEmpty()) {
      // Only called when an attachment name is present; a MIME type starting with "image" gets the
      // image label and anything else the file label.
      if (attachmentType.startsWith("image")) {
        return context.getString(R.string.chat_image_message);
      } else {
        return context.getString(R.string.chat_file_message);
      }
    }

    return content;
  }

  public String notificationString() {
    // Falls back to the bare content when the sender has no ChatUsers row.
    if (getUser() != null) {
      return getUser().getName() + ": " + content;
    } else {
      return content;
    }
  }
}
