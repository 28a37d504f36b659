/*
 * Keeps the local MessageTypes table in step with the server's list and answers queries over it.
 * handleJsonArray deletes stored types the server dropped, then inserts or updates every sent
 * type. It then removes stored Messages whose type was not sent, all in one transaction. The
 * queries return only enabled rows, ordered by sortOrder with messageTypeID breaking ties.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.util.ArrayList;
import java.util.List;

@Table(name = "MessageTypes")
public class MessageTypes extends Model {

	/**
	 * Declared unique, so each type ID has at most one row. handleJsonArray looks a row up by this
	 * ID before saving it.
	 */
	@Column(name = "messageTypeID", unique = true)
	public int messageTypeID;

	@Column(name = "nameEng")
	public String nameEng;

	@Column(name = "nameChi")
	public String nameChi;

	@Column(name = "nameSChi")
	public String nameSChi;

	@Column(name = "categoryIcon")
	public String categoryIcon;

	@Column(name = "attachmentField")
	public boolean attachmentField;

	@Column(name = "enabled")
	public boolean enabled;

	@Column(name = "replyField")
	public boolean replyField;

	@Column(name = "showSenderName")
	public boolean showSenderName;

	@Column(name = "showGroups")
	public boolean showGroups;

	@Column(name = "enablePasswordValidation")
	public boolean enablePasswordValidation;

	@Column(name = "simpleReplyNameEng")
	public String simpleReplyNameEng;

	@Column(name = "simpleReplyNameChi")
	public String simpleReplyNameChi;

	@Column(name = "simpleReplyNameSChi")
	public String simpleReplyNameSChi;

	@Column(name = "sortOrder")
	public int sortOrder;

	@Column(name = "userCanViewChildUserMessages")
	public boolean userCanViewChildUserMessages;

	public static MessageTypes findMessageType(int messageTypeID) {

		// executeSingle gives the first matching row, or null when the ID is not stored.
		return new Select().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).executeSingle();
	}

	public static List<MessageTypes> getAllMessageTypes() {

		// Disabled rows are excluded. Equal sortOrder values fall back to messageTypeID, so the
		// order is fully determined.
		return new Select().from(MessageTypes.class).where("enabled = 1").orderBy("sortOrder ASC, messageTypeID ASC").execute();
	}
	
	public static List<MessageTypes> getAllMessageTypesByUserType(AppUserTypes appUserTypes) {

		// messageTypes is pasted into the SQL as the IN list, so its text must read as
		// comma-separated IDs such as 1,4,7.
		return new Select().from(MessageTypes.class).where("enabled = 1 AND messageTypeID IN (" + appUserTypes.messageTypes + ")").orderBy("sortOrder ASC, messageTypeID ASC").execute();
	}

	public static List<MessageTypes> getAllMessageTypesByRelatedUserType(AppUserTypes appUserTypes1, AppUserTypes appUserTypes2) {

		// Both branches require enabled and userCanViewChildUserMessages. The result is the union
		// of the two users' type lists, limited to rows with that flag set.
		return new Select().from(MessageTypes.class).where("(enabled = 1 AND userCanViewChildUserMessages = 1 AND messageTypeID IN ("
				+ appUserTypes1.messageTypes + ")) OR "
				+ "(enabled = 1 AND userCanViewChildUserMessages = 1 AND messageTypeID IN ("
				+ appUserTypes2.messageTypes + "))").orderBy("sortOrder ASC, messageTypeID ASC").execute();
	}

	public static List<MessageTypes> getAllMessageTypesByAllUserType(String messageTypeList) {

		// Same filter as getAllMessageTypesByUserType, but the ID list is given directly as text.
		return new Select().from(MessageTypes.class).where("enabled = 1 AND messageTypeID IN (" + messageTypeList + ")").orderBy("sortOrder ASC, messageTypeID ASC").execute();
	}

	public static void handleJsonArray(JsonArray jsonArray) {

		// Only enabled rows come back here. A disabled stored type is therefore never put on
		// delList and survives the delete step even when the server omits it.
		List<MessageTypes> list = MessageTypes.getAllMessageTypes();

		List<Integer> savedList = new ArrayList<Integer>();
		List<Integer> networkList = new ArrayList<Integer>();

		List<Integer> delList = new ArrayList<Integer>();
		List<Integer> addList = new ArrayList<Integer>();

		// add saved values to saved list and delete list
		for (MessageTypes apiMessageTypes : list) {

			savedList.add(apiMessageTypes.messageTypeID);
			delList.add(apiMessageTypes.messageTypeID);
		}

		// add network values to add list and network list
		for (int i = 0; i < jsonArray.size(); i++) {

			// messageTypeID is required on every item. This pass runs before the transaction, so
			// nothing is written if it fails.
			int messageTypeID = jsonArray.get(i).getAsJsonObject().get("messageTypeID").getAsInt();

			addList.add(messageTypeID);
			networkList.add(messageTypeID);

		}

		// with no network data, nothing is added
		if (jsonArray.size() > 0) {
			// keep only saved types missing from the network, and network types not yet saved
			delList.removeAll(networkList);
			// Example: stored {1,2,3} and network {2,3,4} leave delList {1} and addList {4}.
			addList.removeAll(savedList);
		} else {
			// With an empty network array, delList keeps every stored enabled ID, so all of them
			// are deleted below.
			addList.clear();
		}

		// The deletes, upserts and Messages cleanup commit together. Any exception skips
		// setTransactionSuccessful, so endTransaction rolls them all back, and the method returns
		// normally after printing the trace.
		ActiveAndroid.beginTransaction();
		try {

			// delete messages type
			if (delList.size() > 0) {
				for (int i = 0; i < delList.size(); i++) {

					int messageTypeID = delList.get(i);
					new Delete().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).execute();
				}
			}

			List<Integer> listMessageTypes = new ArrayList<Integer>();

			// insert / update value
			MessageTypes object;
			for (int i = 0; i < jsonArray.size(); i++) {

				JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

				// Reusing the stored row keeps its database ID, so save() updates it instead of
				// adding a second row for the same type.
				object = new Select().from(MessageTypes.class).where("messageTypeID = ?", jsonObject.get("messageTypeID").getAsInt()).executeSingle();

				if (object == null) {
					object = new MessageTypes();
				}

				object.messageTypeID = jsonObject.get("messageTypeID").getAsInt();
				// These keys are read directly. A missing one makes get return null, the call on
				// it throws, and the whole sync rolls back.
				object.nameEng = jsonObject.get("nameEng").getAsString();
				object.nameChi = jsonObject.get("nameChi").getAsString();
				object.nameSChi = jsonObject.get("nameSChi").getAsString();
				object.categoryIcon = jsonObject.get("categoryIcon").getAsString();
				// The server sends flags as integers; only 1 maps to true.
				object.attachmentField = (jsonObject.get("attachmentField").getAsInt() == 1) ? true : false;
				object.replyField = (jsonObject.get("replyField").getAsInt() == 1) ? true : false;
				object.sortOrder = jsonObject.get("sortOrder").getAsInt();
				object.enabled = (jsonObject.get("enabled").getAsInt() == 1) ? true : false;
				object.showSenderName = (jsonObject.get("showSenderName").getAsInt() == 1) ? true : false;
				object.showGroups = (jsonObject.get("showGroups").getAsInt() == 1) ? true : false;
				object.enablePasswordValidation = (jsonObject.get("enablePasswordValidation").getAsInt() == 1) ? true : false;
				object.simpleReplyNameEng = jsonObject.get("simpleReplyNameEng").getAsString();
				object.simpleReplyNameChi = jsonObject.get("simpleReplyNameChi").getAsString();
				object.simpleReplyNameSChi = jsonObject.get("simpleReplyNameSChi").getAsString();
				// This field alone is read through APIHelper.getIntValue, so it may be missing from the
				// server data.
				object.userCanViewChildUserMessages = (APIHelper.getIntValue(jsonObject.get("userCanViewChildUserMessages")) == 1) ? true : false;

				// A type sent with enabled 0 is still saved, only hidden from the query methods.
				object.save();

				// add all message types id to local data

				listMessageTypes.add(object.messageTypeID);

			}

			// delete messages whose type is no longer present
			if (listMessageTypes.size() > 0) {

				// Example: upserted IDs [2,3,4] give messageTypeID NOT IN (2,3,4), which removes
				// messages of every other type.
				String trashMessageType = TextUtils.join(",", listMessageTypes);
				new Delete().from(Messages.class).where("messageTypeID NOT IN (" + trashMessageType + ")").execute();

			} else {
				// remove all messages
				new Delete().from(Messages.class).execute();
			}

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}

		savedList.clear();
		networkList.clear();
		delList.clear();
		addList.clear();
	}

	public String getName() {

		return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
	}

	public String getSimpleReplyName() {
		return LanguageHelper.getLocalizedText(simpleReplyNameEng, simpleReplyNameChi, simpleReplyNameSChi);
	}
}
