/*
 * Holds messages the user has composed on this device that the server has not yet confirmed.
 * createMessage stores a row as PENDING with a send time and, for attachments, a MIME type taken
 * from the file path. The row's ActiveAndroid id serves as the localID that
 * ChatMessages.createOrUpdateMessage uses to delete this row once the server copy arrives.
 * deliveryStatus tracks progress through PENDING, SENDING and FAILED, and resetAllPending returns
 * every row to PENDING.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

@Table(name = "LocalChatMessages")
public class LocalChatMessages extends Model implements Serializable {
  @Column(name = "groupID") public int groupID;
  @Column(name = "userID") public int userID;
  @Column(name = "userName") public String userName;
  @Column(name = "content") public String content;
  @Column(name = "attachmentName") public String attachmentName;
  @Column(name = "attachmentType") public String attachmentType;
  @Column(name = "attachmentPath") public String attachmentPath;
  /**
   * Filled from Date.toString() in the device's default time zone, not in the yyyy-MM-dd layout
   * the server messages use.
   */
  @Column(name = "sendTime") public String sendTime;
  @Column(name = "status") public String status;
  @Column(name = "deliveryStatus") public int deliveryStatus;

  public static final int PENDING = 0;
  public static final int SENDING = 1;
  public static final int FAILED = 2;

  public static List<LocalChatMessages> getAllMessages() {
    return new Select().from(LocalChatMessages.class).execute();
  }

  public static List<LocalChatMessages> getGroupMessages(int groupID) {
    // The literal 0 is PENDING, so rows that are SENDING or FAILED are left out of this list.
    return new Select().from(LocalChatMessages.class).where("groupID = ? AND deliveryStatus = 0", groupID).orderBy("sendTime DESC").execute();
  }

  public static LocalChatMessages createMessage(int userID, String userName, int groupID, String content, String attachmentPath, String attachmentName, String status) {
    LocalChatMessages message = new LocalChatMessages();

    message.groupID = groupID;
    message.userID = userID;
    message.userName = userName;
    message.content = content;
    message.attachmentPath = attachmentPath;
    message.attachmentName = attachmentName;

    // attachmentType stays null for plain text messages, since it is derived only when a path is
    // given.
    if (attachmentPath != null && !attachmentPath.isEmpty()) {
      message.attachmentType = APIHelper.getMimeType(attachmentPath);
    }

    message.sendTime = Calendar.getInstance().getTime().toString();
    message.status = status;
    message.deliveryStatus = PENDING;

    message.save();

    return message;
  }

  public static void resetAllPending() {
    // With no where clause, every row, FAILED ones included, is set back to PENDING.
    new Update(LocalChatMessages.class).set("deliveryStatus = 0").execute();
  }
}
