/*
 * Keeps the local ChatUsers table in step with the server's user list and resolves display names.
 * handleJSONArray gathers the local and remote user IDs, deletes local users absent from the
 * payload, then upserts every remote user through createOrUpdateUser in one transaction.
 * getAllUsers sorts by the Chinese or the English name depending on the language LanguageHelper
 * reports, and getName picks the matching localized name.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatUsers")
public class ChatUsers extends Model implements Serializable {
  /**
   * Upserts and findUser key on this server ID, and ChatMessages.getUser joins on it too.
   */
  @Column(name = "userID", unique = true) public int userID;
  @Column(name = "nameEng") public String nameEng;
  @Column(name = "nameChi") public String nameChi;
  @Column(name = "nameSChi") public String nameSChi;
  @Column(name = "userPic") public String userPic;
  @Column(name = "isAdmin") public boolean isAdmin;

  public static ChatUsers createOrUpdateUser(JsonObject object) {
    ChatUsers user = new Select().from(ChatUsers.class).where("userID = ?", object.get("userID").getAsInt()).executeSingle();

    if (user == null) {
      user = new ChatUsers();
    }

    user.userID = object.get("userID").getAsInt();
    user.nameEng = object.get("nameEng").getAsString();
    // The three guarded fields turn a JSON null into an empty string; nameEng and isAdmin must be
    // present and non-null or the call throws.
    user.nameChi = object.get("nameChi").isJsonNull() ? "" : object.get("nameChi").getAsString();
    user.nameSChi = object.get("nameSChi").isJsonNull() ? "" : object.get("nameSChi").getAsString();
    user.userPic = object.get("userPic").isJsonNull() ? "" : object.get("userPic").getAsString();
    // Only the integer 1 marks an admin; any other value is stored as false.
    user.isAdmin = object.get("isAdmin").getAsInt() == 1;

    user.save();

    return user;
  }

  public static List<ChatUsers> getAllUsers() {
    // Chinese locales sort by nameChi even when simplified Chinese is active; nameSChi is never
    // used for ordering.
    if (LanguageHelper.isChinese()) {
      return new Select().from(ChatUsers.class).orderBy("nameChi ASC").execute();
    }

    return new Select().from(ChatUsers.class).orderBy("nameEng ASC").execute();
  }

  public static ChatUsers findUser(int userID) {
    return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
  }

  public String getName() {
    // The nameEng, nameChi, nameSChi order passed here is what LanguageHelper chooses from.
    return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
  }

  public static void handleJSONArray(JsonArray encryptedUsers) {
    List<ChatUsers> localUsers = ChatUsers.getAllUsers();
    List<Integer> localUserIDs = new ArrayList<>();
    List<Integer> remoteUserIDs = new ArrayList<>();
    List<Integer> removeUserIDs = new ArrayList<>();
    List<Integer> createUserIDs = new ArrayList<>();

    for (ChatUsers user : localUsers) {
      localUserIDs.add(user.userID);
      removeUserIDs.add(user.userID);
    }

    for (int i = 0; i < encryptedUsers.size(); i++) {
      int remoteUserID = encryptedUsers.get(i).getAsJsonObject().get("userID").getAsInt();

      remoteUserIDs.add(remoteUserID);
      createUserIDs.add(remoteUserID);
    }

    if (encryptedUsers.size() > 0) {
      // With local {7,8} and remote {8,9}, removeUserIDs ends as {7}; an empty payload leaves
      // every local ID in it, so every cached user is deleted.
      removeUserIDs.removeAll(remoteUserIDs);
      createUserIDs.removeAll(localUserIDs);
    } else {
      createUserIDs.clear();
    }

    ActiveAndroid.beginTransaction();

    try {
      // clear unused users (removed from server)
      removeUserIDs.size();

      if (removeUserIDs.size() > 0) {
        String usersIDString = TextUtils.join(",", removeUserIDs);

        // Deletions run before the upserts, so a user sent again in the same payload is never
        // removed.
        new Delete().from(ChatUsers.class).where("userID IN (" + usersIDString + ")").execute();
      }

      // create or update users
      createUserIDs.size();

      for (int i = 0; i < encryptedUsers.size(); i++) {
        JsonObject encryptedUser = encryptedUsers.get(i).getAsJsonObject();

        ChatUsers.createOrUpdateUser(encryptedUser);
      }

      ActiveAndroid.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // If an exception is caught, setTransactionSuccessful is skipped and the deletes and upserts
      // roll back together.
      ActiveAndroid.endTransaction();
    }

    localUserIDs.clear();
    remoteUserIDs.clear();
    removeUserIDs.clear();
    createUserIDs.clear();
  }
}
