/*
 * Stores the app's user accounts as ActiveAndroid rows in the AppUsers table and answers
 * permission questions for each account. Server JSON enters through createOrUpdateUser, which
 * upserts one user by userID, and handleJSONArray, which brings the stored non-default users into
 * line with a server list by deleting missing ones along with their messages and then upserting
 * every entry, all in one transaction. The static finders read rows by userID or by the isDefault
 * flag. Each permission method loads the AppUserTypes row matching userTypeID on every call and
 * returns one of its flags, or false when no such row is stored.
 */
package hk.ralteto.schoolinkdev.models;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@Table(name = "AppUsers")
public class AppUser extends Model implements Serializable {
	/**
	 * Server-side user ID, separate from ActiveAndroid's own row id; the unique column plus the
	 * lookup in createOrUpdateUser keep one row per userID.
	 */
	@Column(name = "userID", unique = true) public int userID;
	@Column(name = "userTypeID")            public int userTypeID;
	@Column(name = "username")              public String username;
	@Column(name = "nameEng")               public String nameEng;
	@Column(name = "nameChi")               public String nameChi;
	@Column(name = "nameSChi")              public String nameSChi;
	@Column(name = "preferredLanguage")     public String preferredLanguage;
	@Column(name = "isGuest")               public boolean isGuest;
	/**
	 * getDefaultUser returns the first row with this set, and getRelatedUsers returns every row
	 * with it cleared.
	 */
	@Column(name = "isDefault")             public boolean isDefault;
	/**
	 * Holds an empty string rather than null when the server sends JSON null, and apiToken below
	 * does the same.
	 */
	@Column(name = "userPic")               public String userPic;
	@Column(name = "apiToken")              public String apiToken;

	public AppUser() {
		super();
	}

	/**
	 * Looks up an existing row by userID first so that save() updates it instead of inserting a
	 * second row; userID, userTypeID, username, nameEng, preferredLanguage and isGuest must be
	 * present and non-null, since they are read without a JsonNull check.
	 */
	public static AppUser createOrUpdateUser(JsonObject userJSON, boolean isDefault) {
		AppUser u = new Select().from(AppUser.class)
		                        .where("userID = ?", userJSON.get("userID").getAsInt())
		                        .executeSingle();
		if(u == null) {
			u = new AppUser();
		}

		u.userID            = userJSON.get("userID").getAsInt();
		u.userTypeID        = userJSON.get("userTypeID").getAsInt();
		u.username          = userJSON.get("username").getAsString();
		u.nameEng           = userJSON.get("nameEng").getAsString();
		// A JSON null is stored as an empty string, because getAsString on JsonNull would throw
		// instead of returning a value.
		u.nameChi           = userJSON.get("nameChi") instanceof JsonNull ? "" : userJSON.get("nameChi").getAsString();
		u.nameSChi          = userJSON.get("nameSChi") instanceof JsonNull ? "" : userJSON.get("nameSChi").getAsString();
		u.preferredLanguage = userJSON.get("preferredLanguage").getAsString();
		// The server sends isGuest as an integer, so 1 gives true and any other number gives
		// false.
		u.isGuest           = userJSON.get("isGuest").getAsInt() == 1;
		// The default flag comes from the caller rather than from the JSON, so every upsert
		// overwrites it.
		u.isDefault         = isDefault;
		u.userPic           = userJSON.get("userPic") instanceof JsonNull ? "" : userJSON.get("userPic").getAsString();
		u.apiToken          = userJSON.get("apiToken") instanceof JsonNull ? "" : userJSON.get("apiToken").getAsString();
		u.save();

		return u;
	}

	/**
	 * Always saves the user as non-default.
	 */
	public static AppUser createUser(JsonObject userJSON) throws JSONException {
		return createOrUpdateUser(userJSON, false);
	}

	/**
	 * Gets the user with the given userID. Returns null if not found
	 */
	public static AppUser findUser(int userID) {
		return new Select().from(AppUser.class).where("userID = ?", userID).executeSingle();
	}

	public static List<AppUser> findUsers(String userIDs) {
		// userIDs is placed into the IN clause as it is, so it must already be a comma-separated
		// list, for example "3,7" gives "userID IN (3,7)".
		return new Select().from(AppUser.class).where("userID IN (" + userIDs + ")").execute();
	}

	/**
	 * Returns the list of the users currently stored on the device
	 */
	public static List<AppUser> getAllUsers() {
		// Orders by ActiveAndroid's row id, which follows the order the rows were first inserted.
		return new Select().from(AppUser.class).orderBy("id ASC").execute();
	}

	/**
	 * Gets the current default user
	 */
	public static AppUser getDefaultUser() {
		// The boolean column is compared against 1, and executeSingle returns null when no row
		// matches.
		return new Select().from(AppUser.class)
		        .where("isDefault = ?", 1)
		        .executeSingle();
	}

	public static List<AppUser> getRelatedUsers() {
		return new Select().from(AppUser.class)
		        .where("isDefault = ?", 0)
		        .orderBy("id ASC")
		        .execute();
	}

	/**
	 * Only non-default users can be deleted here, so the default user's row is never removed.
	 * Example: stored related IDs [5, 6] and server IDs [6, 7] delete user 5 and its messages,
	 * then upsert 6 and 7.
	 */
	public static void handleJSONArray(JsonArray listJSON) {
		// Steps to create json list into database
		// 1. get all related users from existing list
		// 2. get all users from new json list
		// 3. for all userID in local, check if exist in user list from server list
		// 4. if not exist, store nonexist list => userToDelete
		// 5. for all userID in recieved server list, check if eixst in local list
		// 6. if not exist, store nonexist list => userToAdd
		// 7. delete all users in userToDelete list
		// 8. add / override all users from the server list
		List<AppUser> users = AppUser.getRelatedUsers();

		// The plain lists keep the full ID sets for comparison, while the Clone lists are reduced
		// by removeAll to the set differences: local IDs missing from the server, and server IDs
		// missing locally.
		ArrayList<Integer> listOfUserIDFromUserArray      = new ArrayList<>();
		ArrayList<Integer> listOfUserIDFromJSONArray      = new ArrayList<>();
		ArrayList<Integer> listOfUserIDFromUserArrayClone = new ArrayList<>();
		ArrayList<Integer> listOfUserIDFromJSONArrayClone = new ArrayList<>();

		for(AppUser user : users) {
			listOfUserIDFromUserArray.add(user.userID);
			listOfUserIDFromUserArrayClone.add(user.userID);
		}

		for(int i = 0; i < listJSON.size(); i++) {
			JsonObject jObj = listJSON.get(i).getAsJsonObject();
			int userID = jObj.get("userID").getAsInt();
			listOfUserIDFromJSONArray.add(userID);
			listOfUserIDFromJSONArrayClone.add(userID);
		}

		// With an empty server list, the local Clone list keeps every related ID, so all related
		// users and their messages are deleted.
		if(listJSON.size() > 0) {
			listOfUserIDFromUserArrayClone.removeAll(listOfUserIDFromJSONArray);
			listOfUserIDFromJSONArrayClone.removeAll(listOfUserIDFromUserArray);
		} else {
			listOfUserIDFromJSONArrayClone.clear();
		}

		// Deletion and upserts share one transaction; any exception skips
		// setTransactionSuccessful, so endTransaction rolls back and the stored users stay as they
		// were.
		ActiveAndroid.beginTransaction();

		try {
			if(listOfUserIDFromUserArrayClone.size() > 0) {
				int userCount     = listOfUserIDFromUserArrayClone.size();
				String userIDList = TextUtils.join(",", listOfUserIDFromUserArrayClone);

				// Both this delete and removeAllUserMessages receive the same comma-joined ID
				// string, so a user's row and messages go together.
				new Delete().from(AppUser.class).where("userID IN (" + userIDList + ")").execute();

				Messages.removeAllUserMessages(userIDList);
			}

			int    cuserCount = listOfUserIDFromJSONArrayClone.size();
			AppUser defaultUser = getDefaultUser();

			// The entry matching the current default user is saved with isDefault true so the
			// upsert keeps that flag, and every other entry is saved as non-default.
			for(int i = 0; i < listJSON.size(); i++) {
				if(listJSON.get(i).getAsJsonObject().get("userID").getAsInt() == defaultUser.userID) {
					AppUser.createOrUpdateUser(listJSON.get(i).getAsJsonObject(), true);
				} else {
					AppUser.createOrUpdateUser(listJSON.get(i).getAsJsonObject(), false);
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}

		listOfUserIDFromUserArray.clear();
		listOfUserIDFromJSONArray.clear();
		listOfUserIDFromUserArrayClone.clear();
		listOfUserIDFromJSONArrayClone.clear();
	}

	/**
	 * True when at least one stored user is not marked default.
	 */
	public static boolean hasRelatedUsers() {
		return getRelatedUsers().size() > 0;
	}

	/**
	 * Marks this user as default without clearing isDefault on any other row.
	 */
	public static void updateDefaultUser(JsonObject jObj) {
		AppUser.createOrUpdateUser(jObj, true);
	}

	/**
	 * Each permission check runs a fresh AppUserTypes query through getUserType and treats a
	 * missing type row as no permission.
	 */
	public boolean canApplyLeave() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canApplyLeave;
	}

	public boolean canApplyPortfolio() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canApplyPortfolio;
	}

	public boolean canApplyTeacherLeave() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canApplyTeacherLeave;
	}

	public boolean canBookResources() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canBookResources;
	}

	public boolean canChangePassword() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canChangePassword;
	}

	public boolean canChatMessage() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canChatMessage;
	}

	public boolean canCreateContactRecord() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canCreateContactRecord;
	}

	public boolean canEnrollActivity() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canEnrollActivity;
	}

	public boolean canJoinParenting() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canJoinParenting;

	}

	public boolean canLogout() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canLogout;
	}

	public boolean canMakePayment() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canMakePayment;
	}

	public boolean canManageECA() {
		AppUserTypes type = getUserType();

		if(type == null) {
			return false;
		}

		return type.canManageECA;
	}

	public boolean canManageHomework() {
		AppUserTypes type = getUserType();

		if(type == null) {
			return false;
		}

		return type.canManageHomework;
	}

	public boolean canManagePortfolio() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canManagePortfolio;
	}

	public boolean canMarkAttendance() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canMarkAttendance;
	}

	public boolean canMarkEvaluation() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canMarkEvaluation;
	}

	public boolean canMarkStamp() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canMarkStamp;
	}

	/**
	 * When the type has a replyMessageTypes list, membership alone decides and the canReplyMessage
	 * flag is ignored; e.g. with "1,3,5", mType 3 gives true and mType 2 gives false, and since
	 * tokens are not trimmed, "1, 3" would not match 3.
	 */
	public boolean canReplyMessage(int mType) {
		AppUserTypes type = this.getUserType();

		if(type != null && type.replyMessageTypes != null) {
			return Arrays.asList(type.replyMessageTypes.split(","))
			             .contains(Integer.toString(mType));
		}

		if(type == null) {
			return false;
		}

		return type.canReplyMessage;
	}

	public boolean canSendEmergency() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canSendEmergency;
	}

	public boolean canSendMessage() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canSendMessage;
	}

	public boolean canSubmitHomework() {
		AppUserTypes type = getUserType();

		if(type == null) {
			return false;
		}

		return type.canSubmitHomework;
	}

	public boolean canTakeAttendance() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canTakeAttendance;
	}

	public boolean canTakeCourse() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canTakeCourse;
	}

	public boolean canTakeStamp() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canTakeStamp;
	}

	public boolean canTeachCourse() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canTeachCourse;
	}

	public boolean canViewClassPayment() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canViewClassPayment;

	}

	public boolean canViewContactRecord() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canViewContactRecord;
	}

	/**
	 * Reads the canViewLeaveRecord column, whose name differs from this method's.
	 */
	public boolean canViewLeaveRecords() {
		AppUserTypes type = getUserType();

		if(type == null) {
			return false;
		}

		return type.canViewLeaveRecord;
	}

	public boolean canViewPortfolio() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.canViewPortfolio;
	}

	/**
	 * Same rule as canReplyMessage, with viewMessageTypes deciding and canViewStatus used only
	 * when that list is null.
	 */
	public boolean canViewStatus(int mType) {
		AppUserTypes type = this.getUserType();

		if(type != null && type.viewMessageTypes != null) {
			return Arrays.asList(type.viewMessageTypes.split(","))
			             .contains(Integer.toString(mType));
		}

		if(type == null) {
			return false;
		}

		return type.canViewStatus;
	}

	/**
	 * LanguageHelper chooses among the English, traditional Chinese and simplified Chinese names.
	 */
	public String getName() {
		return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
	}

	/**
	 * Not cached, so every permission method costs one database query; the result is null until a
	 * type with this typeID has been stored.
	 */
	public AppUserTypes getUserType() {
		return new Select().from(AppUserTypes.class)
		        .where("typeID = ?", this.userTypeID)
		        .executeSingle();
	}

	/**
	 * Like the permission checks, a missing type row gives false, so the user tab is shown.
	 */
	public boolean hideUserTab() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.hideUserTab;
	}

	public boolean isReplyConfirm() {
		AppUserTypes type = getUserType();

		if(type == null) {
			return false;
		}

		return type.isReplyConfirm;
	}

	public boolean showTypeInUserTab() {
		AppUserTypes type = this.getUserType();

		if(type == null) {
			return false;
		}

		return type.showTypeInUserTab;
	}

	/**
	 * Anything that renders the user as text shows the localized name.
	 */
	@Override
	public String toString() {
		return this.getName();
	}
}
