/*
 * Stores per-user-type permission flags and names as ActiveAndroid rows in the AppUserTypes table,
 * one row per typeID, which AppUser reads to answer its permission checks. handleJSONArray fills
 * these rows from server JSON by upserting each entry by typeID and converting integer flags to
 * booleans. findByAllPermissions and findByCondition look up a single row by a permission string
 * or a raw WHERE clause, and getName returns the localized type name.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import org.json.JSONException;

@Table(name = "AppUserTypes")
public class AppUserTypes extends Model {
	/**
	 * Matched against AppUser.userTypeID; rows saved through handleJSONArray stay one per typeID
	 * because each entry is looked up before saving.
	 */
	@Column(name = "typeID")               public int     typeID;
	@Column(name = "name")                 public String  name;
	@Column(name = "nameChi")              public String  nameChi;
	@Column(name = "nameSChi")             public String  nameSChi;
	@Column(name = "canReplyMessage")      public boolean canReplyMessage;
	@Column(name = "canViewStatus")        public boolean canViewStatus;
	@Column(name = "hideUserTab")          public boolean hideUserTab;
	@Column(name = "showTypeInUserTab")    public boolean showTypeInUserTab;
	@Column(name = "canLogout")            public boolean canLogout;
	@Column(name = "canApplyLeave")        public boolean canApplyLeave;
	@Column(name = "canViewLeaveRecord")   public boolean canViewLeaveRecord;
	@Column(name = "canApplyTeacherLeave")
	public boolean canApplyTeacherLeave;
	@Column(name = "canSendMessage")       public boolean canSendMessage;
	@Column(name = "canTeachCourse")       public boolean canTeachCourse;
	@Column(name = "canApplyPortfolio")    public boolean canApplyPortfolio;
	@Column(name = "canViewPortfolio")     public boolean canViewPortfolio;
	@Column(name = "canManagePortfolio")   public boolean canManagePortfolio;
	@Column(name = "canTakeCourse")        public boolean canTakeCourse;
	@Column(name = "canTakeAttendance")    public boolean canTakeAttendance;
	@Column(name = "canMarkAttendance")    public boolean canMarkAttendance;
	@Column(name = "canBookResources")     public boolean canBookResources;
	@Column(name = "canSendEmergency")     public boolean canSendEmergency;
	@Column(name = "canChatMessage")       public boolean canChatMessage;
	@Column(name = "canEnrollActivity")    public boolean canEnrollActivity;
	@Column(name = "canMakePayment")       public boolean canMakePayment;
	@Column(name = "canViewClassPayment")  public boolean canViewClassPayment;
	@Column(name = "canTakeStamp")         public boolean canTakeStamp;
	@Column(name = "canMarkStamp")         public boolean canMarkStamp;
	@Column(name = "canJoinParenting")     public boolean canJoinParenting;
	@Column(name = "canChangePassword")    public boolean canChangePassword;
	@Column(name = "canResetPassword")     public boolean canResetPassword;
	@Column(name = "canCreateContactRecord")
	public boolean canCreateContactRecord;
	@Column(name = "canViewContactRecord") public boolean canViewContactRecord;
	@Column(name = "canManageENR")         public boolean canManageENR;
	@Column(name = "canUseENRTicket")      public boolean canUseENRTicket;
	@Column(name = "isReplyConfirm")       public boolean isReplyConfirm;
	@Column(name = "isGuestType")          public boolean isGuestType;
	/**
	 * messageTypes, viewMessageTypes and replyMessageTypes hold comma-separated message type
	 * numbers; AppUser splits the view and reply lists on commas to decide canViewStatus and
	 * canReplyMessage.
	 */
	@Column(name = "messageTypes")         public String  messageTypes;
	@Column(name = "viewMessageTypes")     public String  viewMessageTypes;
	@Column(name = "replyMessageTypes")    public String  replyMessageTypes;
	/**
	 * Searched by substring in findByAllPermissions.
	 */
	@Column(name = "allPermissions")       public String  allPermissions;

	@Column(name = "canMarkEvaluation")    public boolean canMarkEvaluation;
	@Column(name = "canManageECA")         public boolean canManageECA;
	@Column(name = "canManageHomework")    public boolean canManageHomework;
	@Column(name = "canSubmitHomework")    public boolean canSubmitHomework;
	@Column(name = "canTakeECA")           public boolean canTakeECA;

	public AppUserTypes() {
		super();
	}

	/**
	 * Each comma-separated token becomes one LIKE condition on allPermissions, and all of them
	 * must hold; e.g. "x,y,z" produces one where clause followed by two and clauses. The first
	 * matching row is returned, or null when none matches.
	 */
	public static AppUserTypes findByAllPermissions(String allPermissionsCondition) {
		String[] permissionStrs = allPermissionsCondition.split(",");

		From fromObj = new Select().from(AppUserTypes.class);

		int count = 0;

		for(String s : permissionStrs) {
			// ActiveAndroid's and() extends an existing WHERE, so the first token has to open it
			// with where().
			if(count == 0) {
				fromObj = fromObj.where("allPermissions LIKE ?",
				                        CallbackNotifier
						                        .concat("%", s, "%"));
			} else {
				fromObj = fromObj.and("allPermissions LIKE ?",
				                      CallbackNotifier
						                      .concat("%", s, "%"));
			}

			count++;
		}

		return ((AppUserTypes) fromObj.executeSingle());
	}

	/**
	 * The argument is used as the whole WHERE expression with no bound arguments, for example
	 * "canLogout = 1".
	 */
	public static AppUserTypes findByCondition(String fieldName) {
		return new Select().from(AppUserTypes.class)
		        .where(fieldName)
		        .executeSingle();
	}

	/**
	 * Types missing from the list are left in the table, and each entry is saved on its own with
	 * no surrounding transaction.
	 */
	public static void handleJSONArray(Context context, JsonArray listJSON) throws JSONException {
		for(int i = 0; i < listJSON.size(); i++) {
			JsonObject jObj = listJSON.get(i).getAsJsonObject();

			int typeID = jObj.get("typeID").getAsInt();

			AppUserTypes type = new Select().from(AppUserTypes.class)
			                                .where("typeID = ?", typeID)
			                                .executeSingle();

			if(type == null) {
				type = new AppUserTypes();
				// typeID is set only on new rows, since existing rows were found by it.
				type.typeID = typeID;
			}

			type.name                    = jObj.get("name").getAsString();
			type.nameChi                 = jObj.get("nameChi").getAsString();
			type.nameSChi                = jObj.get("nameSChi").getAsString();
			// The server sends flags as integers, and only 1 sets a flag to true.
			type.canReplyMessage         = jObj.get("canReplyMessage").getAsInt() == 1;
			type.canViewStatus           = jObj.get("canViewStatus").getAsInt() == 1;
			type.hideUserTab             = jObj.get("hideUserTab").getAsInt() == 1;
			type.showTypeInUserTab       = jObj.get("showTypeInUserTab").getAsInt() == 1;
			type.canLogout               = jObj.get("canLogout").getAsInt() == 1;

			// If the entry has a canSubmitLeave key, that key decides canApplyLeave; canApplyLeave
			// is read only when canSubmitLeave is absent.
			if(jObj.get("canSubmitLeave") != null) {
				type.canApplyLeave = jObj.get("canSubmitLeave").getAsInt() == 1;
			} else {
				type.canApplyLeave = jObj.get("canApplyLeave").getAsInt() == 1;
			}

			type.canViewLeaveRecord      = jObj.get("canViewLeaveRecord").getAsInt() == 1;

			type.canSendMessage      = jObj.get("canSendMessage").getAsInt() == 1;
			type.canTeachCourse      = jObj.get("canTeachCourse").getAsInt() == 1;
			type.canApplyPortfolio   = jObj.get("canApplyPortfolio").getAsInt() == 1;
			type.canViewPortfolio    = jObj.get("canViewPortfolio").getAsInt() == 1;
			type.canManagePortfolio  = jObj.get("canManagePortfolio").getAsInt() == 1;
			type.canTakeCourse       = jObj.get("canTakeCourse").getAsInt() == 1;
			type.canTakeAttendance   = jObj.get("canTakeAttendance").getAsInt() == 1;
			type.canMarkAttendance   = jObj.get("canMarkAttendance").getAsInt() == 1;
			type.canBookResources    = jObj.get("canBookResources").getAsInt() == 1;
			type.canSendEmergency    = jObj.get("canSendEmergency").getAsInt() == 1;
			// Keys read with getAsInt directly must be present in every entry, while these are
			// read through APIHelper.getIntValue, and only a result of 1 sets the flag.
			type.canChatMessage      = APIHelper.getIntValue(jObj.get("canChatMessage")) == 1;
			type.canEnrollActivity   = APIHelper.getIntValue(jObj.get("canEnrollActivity")) == 1;
			type.canMakePayment      = APIHelper.getIntValue(jObj.get("canMakePayment")) == 1;
			type.canViewClassPayment = APIHelper.getIntValue(jObj.get("canViewClassPayment")) == 1;
			type.canTakeStamp        = APIHelper.getIntValue(jObj.get("canTakeStamp")) == 1;
			type.canMarkStamp        = APIHelper.getIntValue(jObj.get("canMarkStamp")) == 1;
			type.canJoinParenting    = APIHelper.getIntValue(jObj.get("canJoinParenting")) == 1;
			type.canChangePassword   = APIHelper.getIntValue(jObj.get("canChangePassword")) == 1;
			type.canResetPassword    = APIHelper.getIntValue(jObj.get("canResetPassword")) == 1;
			type.canCreateContactRecord =
			                            APIHelper
					                            .getIntValue(jObj.get(
							                            "canCreateContactRecord")) == 1;
			type.canViewContactRecord =
			                          APIHelper.getIntValue(jObj.get("canViewContactRecord")) ==
			                          1;
			type.canMarkEvaluation = APIHelper.getIntValue(jObj.get("canMarkEvaluation")) == 1;
			type.canTakeECA        = APIHelper.getIntValue(jObj.get("canTakeECA")) == 1;
			type.canManageECA      = APIHelper.getIntValue(jObj.get("canManageECA")) == 1;
			type.canApplyTeacherLeave =
			                          APIHelper
					                          .getIntValue(jObj.get("canApplyTeacherLeave")) ==
			                          1;
			type.canManageHomework = APIHelper.getIntValue(jObj.get("canManageHomework")) == 1;
			type.canSubmitHomework = APIHelper.getIntValue(jObj.get("canSubmitHomework")) == 1;
			type.canManageENR      = APIHelper.getIntValue(jObj.get("canManageENR")) == 1;
			type.canUseENRTicket   = APIHelper.getIntValue(jObj.get("canUseENRTicket")) == 1;

			// Like the first flags, these five keys are read directly, so they must be present and
			// non-null.
			type.isReplyConfirm        = jObj.get("isReplyConfirm").getAsInt() == 1;
			type.isGuestType           = jObj.get("isGuestType").getAsInt() == 1;
			type.messageTypes          = jObj.get("messageTypes").getAsString();
			type.viewMessageTypes      = jObj.get("viewMessageTypes").getAsString();
			type.replyMessageTypes     = jObj.get("replyMessageTypes").getAsString();

			// Stored for the substring search in findByAllPermissions.
			type.allPermissions        = APIHelper.getStringValue(jObj.get("allPermissions"));

			// Inserts a new row or updates the one found by typeID.
			type.save();
		}
	}

	/**
	 * The English name is passed through CallbackNotifier.newStringBuilder(" ").append(name) before
	 * localizing, while the Chinese names are passed as they are.
	 */
	public String getName() {
		return
				LanguageHelper
						.getLocalizedText(CallbackNotifier.newStringBuilder(" ").append(name).toString(),
						               nameChi,
						               nameSChi);
	}
}
