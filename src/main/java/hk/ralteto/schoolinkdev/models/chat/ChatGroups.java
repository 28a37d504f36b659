/*
 * Mirrors the server's chat group list into the local ActiveAndroid table and answers queries
 * against it. handleJSONArray drives a sync: it deletes local groups the server no longer lists,
 * upserts every remote group through createOrUpdateGroup, then deletes ChatMessages rows whose
 * groupID is not among the synced groups, all inside one transaction. The list queries share one
 * ordering: pinned groups first, then sortOrder, then newest lastUpdateTime. The instance helpers
 * read the stored fields to check admin rights and to format a relative time.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {
  /**
   * Each upsert and lookup keys on this server ID, not on the ActiveAndroid row id.
   */
  @Column(name = "groupID", unique = true) public int groupID;
  @Column(name = "groupName") public String groupName;
  @Column(name = "groupType") public String groupType;
  @Column(name = "groupImage") public String groupImage;
  /**
   * Stored exactly as received and parsed only by isAdmin, so it must stay comma-separated without
   * spaces.
   */
  @Column(name = "adminUsers") public String adminUsers;
  @Column(name = "sortOrder") public int sortOrder;
  @Column(name = "status") public String status;
  @Column(name = "lastUpdateTime") public String lastUpdateTime;
  @Column(name = "lastMessageTime") public String lastMessageTime;
  @Column(name = "isPinTop") public boolean isPinTop;

  /**
   * Never read from the server payload; it is set to 0 only when a row is first created, so a
   * later sync keeps whatever count was stored.
   */
  @Column(name = "unReadCount") public int unReadCount;

  public static ChatGroups createOrUpdateGroup(JsonObject object) {
    // Looks the group up first so that a resync updates the existing row instead of inserting a
    // duplicate groupID.
    ChatGroups group = new Select().from(ChatGroups.class).where("groupID = ?", object.get("groupID").getAsInt()).executeSingle();

    if (group == null) {
      group = new ChatGroups();
      group.unReadCount = 0;
    }

    group.groupID = object.get("groupID").getAsInt();
    group.groupName = object.get("groupName").getAsString();
    group.groupType = object.get("groupType").getAsString();
    // A JSON null here is stored as an empty string, while a missing key or a null in the
    // unguarded fields makes get() return null and the call throw.
    group.groupImage = object.get("groupImage").isJsonNull() ? "" : object.get("groupImage").getAsString();
    group.status = object.get("status").getAsString();
    group.sortOrder = object.get("sortOrder").getAsInt();
    group.lastUpdateTime = object.get("lastUpdateTime").getAsString();
    group.lastMessageTime = object.get("lastMessageTime").isJsonNull() ? "" : object.get("lastMessageTime").getAsString();
    // Pinning is not a separate server field; only a groupType of exactly "pinTopGroup" sets it.
    group.isPinTop = group.groupType.equals("pinTopGroup");
    group.adminUsers = object.get("adminUsers").getAsString();

    group.save();

    return group;
  }

  public static List<ChatGroups> getAllGroups() {
    // lastUpdateTime is compared as text, so it sorts by time only while every value shares one
    // fixed-width layout.
    return new Select().from(ChatGroups.class).orderBy("isPinTop DESC, sortOrder ASC, lastUpdateTime DESC").execute();
  }

  public static ChatGroups getGroup(int groupID) {
    return new Select().from(ChatGroups.class).where("groupID = ?", groupID).executeSingle();
  }

  public boolean isAdmin(int userID) {
    // adminUsers is a comma-separated list of user IDs
    return ("," + adminUsers + ",").contains("," + userID + ",");
  }

  public String lastMessageTimeDisplay() {
    Date currentDate = new Date();
    // The relative time is built from lastUpdateTime, not lastMessageTime, and is rounded to
    // minutes in abbreviated form.
    Date lastMessageDate = DateTimeHelper.getFormattedDateTime(lastUpdateTime).toDate();

    return DateUtils.getRelativeTimeSpanString(lastMessageDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
  }

  public static List<ChatGroups> getAllGroups(String query) {
    // Any % or _ inside the query also acts as a LIKE wildcard, and an empty query matches every
    // group with a non-null name.
    String likeQuery = "%" + query + "%";

    return new Select().from(ChatGroups.class).where("groupName LIKE ?", likeQuery).orderBy("isPinTop DESC, sortOrder ASC, lastUpdateTime DESC").execute();
  }

  public static void handleJSONArray(JsonArray encryptedGroups) {
    List<ChatGroups> localGroups = ChatGroups.getAllGroups();
    List<Integer> localIDs = new ArrayList<>();
    List<Integer> remoteIDs = new ArrayList<>();
    List<Integer> includeIDs = new ArrayList<>();
    List<Integer> excludeIDs = new ArrayList<>();

    for (ChatGroups group : localGroups) {
      localIDs.add(group.groupID);
      includeIDs.add(group.groupID);
    }

    for (int i = 0; i < encryptedGroups.size(); i ++) {
      int remoteID = encryptedGroups.get(i).getAsJsonObject().get("groupID").getAsInt();

      remoteIDs.add(remoteID);
      excludeIDs.add(remoteID);
    }

    // When the server sends an empty array, includeIDs still holds every local ID, so every local
    // group is deleted below.
    if (encryptedGroups.size() > 0) {
      includeIDs.removeAll(remoteIDs);
      excludeIDs.removeAll(localIDs);
    } else {
      excludeIDs.clear();
    }

    ActiveAndroid.beginTransaction();

    try {
      // clear unused groups (removed from server)
      if (includeIDs.size() > 0) {
        String groupsIDString = TextUtils.join(",", includeIDs);

        // With local IDs {1,2,3} and remote IDs {2,4}, includeIDs is {1,3}, so only groups 1 and 3
        // are deleted here.
        new Delete().from(ChatGroups.class).where("groupID IN (" + groupsIDString + ")").execute();
      }

      List<Integer> groupIDs = new ArrayList<>();

      // create or update groups
      for (int i = 0; i < encryptedGroups.size(); i ++) {
        JsonObject encryptedGroup = encryptedGroups.get(i).getAsJsonObject();
        ChatGroups group = ChatGroups.createOrUpdateGroup(encryptedGroup);

        groupIDs.add(group.groupID);
      }

      // clear messages for other groups
      if (groupIDs.size() > 0) {
        String groupIDString = TextUtils.join(",", groupIDs);

        // Continuing the example, messages of any group other than 2 and 4 are removed; with no
        // remote groups, every message goes.
        new Delete().from(ChatMessages.class).where("groupID NOT IN (" + groupIDString + ")").execute();
      } else {
        new Delete().from(ChatMessages.class).execute();
      }

      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
      // An exception skips setTransactionSuccessful, so endTransaction rolls back the deletes and
      // saves together.
      e.printStackTrace();
    } finally {
      ActiveAndroid.endTransaction();
    }

    localIDs.clear();
    remoteIDs.clear();
    includeIDs.clear();
    excludeIDs.clear();
  }
}
