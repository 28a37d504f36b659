package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Each row is one message as seen by one app user, so the same messageID repeats once per
 * recipient userID; statusID is the per-recipient key and is unique.
 */
@Table(name = "Messages")      
public class Messages extends Model implements Serializable  {
    /**
     * Values expected in replyType and reply2Type to reply5Type. An empty type string means that
     * reply slot is not used (see hasReplyField1).
     */
    public static final String REPLY_MULTIPLE_CHOICE = "multipleChoice";
    public static final String REPLY_NUMBER = "number";
    public static final String REPLY_FREE_TEXT = "freeText";

	/**
	 * Only messages whose server status equals this are stored; any other status makes
	 * handleMultipleMessages delete every local row with that messageID.
	 */
	public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_DELETED = "Deleted";
	
	@Column(name = "statusID", unique = true)
    public int statusID;
	
	@Column(name = "messageID")
    public int messageID;
	
	@Column(name = "messageTypeID")
    public int messageTypeID;
	
	@Column(name = "title")
    public String title;
	
	@Column(name = "body")
    public String body;
	
	@Column(name = "bodyEng")
    public String bodyEng;
	
	@Column(name = "isRead")
    public boolean isRead;
	
	/**
	 * Date-time strings are kept as text. getLastUpdateTime sorts lastUpdateTime as text, which
	 * matches time order only while every value has the same fixed "yyyy-MM-dd HH:mm:ss" layout.
	 */
	@Column(name = "sentTime")
    public String sentTime;
	
	@Column(name = "expiryDate")
    public String expiryDate;
	
	@Column(name = "actualExpiryDate")
    public String actualExpiryDate;
	
	@Column(name = "isImportant")
    public boolean isImportant;
	
	@Column(name = "referenceNumber")
    public String referenceNumber;
	
	@Column(name = "isSimpleReply")
    public boolean isSimpleReply;
	
	/**
	 * An empty string means not yet replied. The replied and not-replied filters,
	 * hasSimpleReplied, and hasUserReplies for flexible replies all depend on this.
	 */
	@Column(name = "replyTime")
    public String replyTime;
	
	@Column(name = "filePath1")
    public String filePath1;
	
	@Column(name = "filePath2")
    public String filePath2;
	
	@Column(name = "filePath3")
    public String filePath3;
	
	@Column(name = "filePath4")
    public String filePath4;
	
	@Column(name = "filePath5")
    public String filePath5;

	@Column(name = "filePath6")
	public String filePath6;

	@Column(name = "filePath7")
	public String filePath7;

	@Column(name = "filePath8")
	public String filePath8;

	@Column(name = "filePath9")
	public String filePath9;

	@Column(name = "filePath10")
	public String filePath10;

	@Column(name = "filePath11")
	public String filePath11;

	@Column(name = "filePath12")
	public String filePath12;

	@Column(name = "filePath13")
	public String filePath13;

	@Column(name = "filePath14")
	public String filePath14;

	@Column(name = "filePath15")
	public String filePath15;

	@Column(name = "filePath16")
	public String filePath16;

	@Column(name = "filePath17")
	public String filePath17;

	@Column(name = "filePath18")
	public String filePath18;

	@Column(name = "filePath19")
	public String filePath19;

	@Column(name = "filePath20")
	public String filePath20;
	
	@Column(name = "originalFileName1")
    public String originalFileName1;
	
	@Column(name = "originalFileName2")
    public String originalFileName2;
	
	@Column(name = "originalFileName3")
    public String originalFileName3;
	
	@Column(name = "originalFileName4")
    public String originalFileName4;
	
	@Column(name = "originalFileName5")
    public String originalFileName5;

	@Column(name = "originalFileName6")
	public String originalFileName6;

	@Column(name = "originalFileName7")
	public String originalFileName7;

	@Column(name = "originalFileName8")
	public String originalFileName8;

	@Column(name = "originalFileName9")
	public String originalFileName9;

	@Column(name = "originalFileName10")
	public String originalFileName10;

	@Column(name = "originalFileName11")
	public String originalFileName11;

	@Column(name = "originalFileName12")
	public String originalFileName12;

	@Column(name = "originalFileName13")
	public String originalFileName13;

	@Column(name = "originalFileName14")
	public String originalFileName14;

	@Column(name = "originalFileName15")
	public String originalFileName15;

	@Column(name = "originalFileName16")
	public String originalFileName16;

	@Column(name = "originalFileName17")
	public String originalFileName17;

	@Column(name = "originalFileName18")
	public String originalFileName18;

	@Column(name = "originalFileName19")
	public String originalFileName19;

	@Column(name = "originalFileName20")
	public String originalFileName20;
	
	@Column(name = "replyType")
    public String replyType;
	
	@Column(name = "replyTitle")
    public String replyTitle;
	
	@Column(name = "replyNumberStart")
    public int replyNumberStart;
	
	@Column(name = "replyNumberEnd")
    public int replyNumberEnd;
	
	@Column(name = "replyOption1")
    public String replyOption1;
	
	@Column(name = "replyOption2")
    public String replyOption2;
	
	@Column(name = "replyOption3")
    public String replyOption3;
	
	@Column(name = "replyOption4")
    public String replyOption4;
	
	@Column(name = "replyOption5")
    public String replyOption5;
	
	@Column(name = "reply2Type")
    public String reply2Type;
	
	@Column(name = "reply2Title")
    public String reply2Title;
	
	@Column(name = "reply2NumberStart")
    public int reply2NumberStart;
	
	@Column(name = "reply2NumberEnd")
    public int reply2NumberEnd;
	
	@Column(name = "reply2Option1")
    public String reply2Option1;
	
	@Column(name = "reply2Option2")
    public String reply2Option2;
	
	@Column(name = "reply2Option3")
    public String reply2Option3;
	
	@Column(name = "reply2Option4")
    public String reply2Option4;
	
	@Column(name = "reply2Option5")
    public String reply2Option5;
	
	@Column(name = "reply3Type")
    public String reply3Type;
	
	@Column(name = "reply3Title")
    public String reply3Title;
	
	@Column(name = "reply3NumberStart")
    public int reply3NumberStart;
	
	@Column(name = "reply3NumberEnd")
    public int reply3NumberEnd;
	
	@Column(name = "reply3Option1")
    public String reply3Option1;
	
	@Column(name = "reply3Option2")
    public String reply3Option2;
	
	@Column(name = "reply3Option3")
    public String reply3Option3;
	
	@Column(name = "reply3Option4")
    public String reply3Option4;
	
	@Column(name = "reply3Option5")
    public String reply3Option5;
	
	@Column(name = "reply4Type")
    public String reply4Type;
	
	@Column(name = "reply4Title")
    public String reply4Title;
	
	@Column(name = "reply4NumberStart")
    public int reply4NumberStart;
	
	@Column(name = "reply4NumberEnd")
    public int reply4NumberEnd;
	
	@Column(name = "reply4Option1")
    public String reply4Option1;
	
	@Column(name = "reply4Option2")
    public String reply4Option2;
	
	@Column(name = "reply4Option3")
    public String reply4Option3;
	
	@Column(name = "reply4Option4")
    public String reply4Option4;
	
	@Column(name = "reply4Option5")
    public String reply4Option5;
	
	@Column(name = "reply5Type")
    public String reply5Type;
	
	@Column(name = "reply5Title")
    public String reply5Title;
	
	@Column(name = "reply5NumberStart")
    public int reply5NumberStart;
	
	@Column(name = "reply5NumberEnd")
    public int reply5NumberEnd;
	
	@Column(name = "reply5Option1")
    public String reply5Option1;
	
	@Column(name = "reply5Option2")
    public String reply5Option2;
	
	@Column(name = "reply5Option3")
    public String reply5Option3;
	
	@Column(name = "reply5Option4")
    public String reply5Option4;
	
	@Column(name = "reply5Option5")
    public String reply5Option5;
	
	/**
	 * userReply to userReply5 answer reply slots 1 to 5. Outside flexible-reply mode,
	 * hasUserReplies reads any non-empty one as replied.
	 */
	@Column(name = "userReply")
    public String userReply;
	
	@Column(name = "userReply2")
    public String userReply2;
	
	@Column(name = "userReply3")
    public String userReply3;
	
	@Column(name = "userReply4")
    public String userReply4;
	
	@Column(name = "userReply5")
    public String userReply5;
	
	@Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "userID")
    public int userID;

    @Column(name = "senderNameEng")
    public String senderNameEng;

    @Column(name = "senderNameChi")
    public String senderNameChi;

    @Column(name = "senderNameSChi")
    public String senderNameSChi;

    @Column(name = "isFlexibleReply")
    public boolean isFlexibleReply;

    @Column(name = "hasQuestions")
    public boolean hasQuestions;

    @Column(name = "isHomework")
    public boolean isHomework;

    @Column(name = "modifyBeforeDeadline")
    public boolean modifyBeforeDeadline;

    @Column(name = "sentToGroups")
    public String sentToGroups;

    @Column(name = "shareLink")
    public String shareLink;

    public Messages() {
		super();
	}
	
	/**
	 * Returns how many local rows this user holds for this message, so 0 means not stored.
	 */
	public static int checkMessageWithUser(int userID, int messageID) {
		return new Select().from(Messages.class).where("userID = ? AND messageID = ?", userID, messageID).count();
	}

    /**
     * messageTypes from the user's type is put straight into the IN list, so it must be a
     * comma-separated list of ids, for example "1,4,9".
     */
    public static int countAllUnreadMessage(AppUser appUser) {
        return new Select().from(Messages.class).where("isRead = 0 AND userID = ? AND messageTypeID IN (" + appUser.getUserType().messageTypes + ")", appUser.userID).count();
    }

    /**
     * Both arguments are comma-separated id lists put straight into the SQL, for example userIds
     * "12,15".
     */
    public static int countAllUnreadMessageForParent(String messageTypeIds, String userIds) {
        return new Select().from(Messages.class).where("isRead = 0 AND userID IN (" + userIds + ") AND messageTypeID IN (" + messageTypeIds + ")").count();
    }

    /**
     * Totals unread rows for every user except those whose tab is hidden, so hidden users never
     * add to the badge count.
     */
    public static int countAllUnreadMessages() {
        int count = 0;

        for (AppUser user : AppUser.getAllUsers()) {
            if (!user.hideUserTab()) {
                count += countAllUnreadMessage(user);
            }
        }

        return count;
    }

    /**
     * Counts across all users, not just one.
     */
    public static int countUnreadMessage(int messageTypeID) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ?", messageTypeID).count();
    }
	
	public static int countUnreadMessage(int messageTypeID, int userID) {
		return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID = ?", messageTypeID, userID).count();
	}

    public static int countUnreadMessage(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).count();
    }
	
	/**
	 * statusID is unique, so at most one row matches.
	 */
	public static Messages findByStatus(int statusID) {
		return new Select().from(Messages.class).where("statusID = ?", statusID).executeSingle();
	}
	
	/**
	 * Returns null when this user has no copy of the message; handleSingleMessage uses that to
	 * decide between insert and update.
	 */
	public static Messages findMessage(int messageID, int userID) {
		return new Select().from(Messages.class).where("messageID = ? AND userID = ?", messageID, userID).executeSingle();
	}

    public static List<Messages> findMessageByUserIDs(int messageID, String userIDs) {
        return new Select().from(Messages.class).where("messageID = ? AND userID IN (" + userIDs + ")", messageID).execute();
    }
	
	/**
	 * Newest status first, assuming statusID grows over time.
	 */
	public static List<Messages> getAllUnreadMessages() {
		return new Select().from(Messages.class).where("isRead = 0").orderBy("statusID DESC").execute();
	}
	
	/**
	 * Returns the query without running it, so callers can add filters, ordering, limits or
	 * execution.
	 */
	public static From getByUserID(int messageTypeID, int userID) {
		return new Select().from(Messages.class).where("messageTypeID = ? AND userID = ?", messageTypeID, userID);
	}

    public static From getByUserIDs(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class).where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID);
    }

    /**
     * columns is passed to Select as the projection, so only those columns are loaded on the
     * returned models.
     */
    public static From getByUserIDsAndColumns(int messageTypeID, String userIDs, String columns) {
        return new Select(columns).from(Messages.class).where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID);
    }
	
	/**
	 * The newest stored lastUpdateTime for this user. When the user has no rows, it returns a
	 * fixed early time so that a full fetch asks for everything after it.
	 */
	public static String getLastUpdateTime(int userID) {
		Messages message = new Select().from(Messages.class).where("userID = ?", userID).orderBy("lastUpdateTime DESC").executeSingle();
		return message != null ? message.lastUpdateTime : "2010-01-01 00:00:00";
	}
	
	/**
	 * markedMessageIDs is a comma-separated messageID list. A non-empty filter matches as a
	 * substring of title or body, for example "trip" becomes "%trip%".
	 */
	public static From getMessagesFromMarkedMessage(From query, String markedMessageIDs, String filter) {
		if (filter != null && filter.length() > 0) {
			return query.where("messageID IN (" + markedMessageIDs + ") AND " + 
				"(title LIKE ? OR body LIKE ?)", "%" + filter + "%", "%" + filter + "%");
		} else {
			return query.where("messageID IN (" + markedMessageIDs + ")");	
		}
	}

	/**
	 * An empty or null filter returns the query unchanged.
	 */
	public static From getMessagesFromMessageType(From query, String filter) {
		if (filter != null && filter.length() > 0) {
			return query.where("(title LIKE ? OR body LIKE ?)", "%" + filter + "%", "%" + filter + "%");
		} else {
			return query;
		}
	}

	/**
	 * Not replied means the message expects an answer (questions or a simple reply) and replyTime
	 * is still the empty string.
	 */
	public static From getMessagesFromNotRepliedMessage(From query, String filter) {
		if (filter != null && filter.length() > 0) {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ? AND (title LIKE ? OR body LIKE ?)", "", "%" + filter + "%", "%" + filter + "%");
		} else {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ?", "");
		}
	}

	/**
	 * Replied is the same reply-expecting condition with replyTime set to any non-empty value.
	 */
	public static From getMessagesFromRepliedMessage(From query, String filter) {
		if (filter != null && filter.length() > 0) {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?)", "", "%" + filter + "%", "%" + filter + "%");
		} else {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ?", "");	
		}
	}
	
	/**
	 * notInStatusIDs is compared against messageID, not statusID, and is put into the SQL as a
	 * comma-separated list.
	 */
	public static From getMessagesFromRepliedMessageNotIn(From query, String filter, String notInStatusIDs) {
		if (filter != null && filter.length() > 0) {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?) AND messageID NOT IN (" + notInStatusIDs + ")", 
				"", "%" + filter + "%", "%" + filter + "%");
		} else {
			return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND messageID NOT IN (" + notInStatusIDs + ")", "");
		}
	}
	
	public static List getUnreadMessage(int messageTypeID, String userIDs) {
		return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).execute();
	}
	
	/**
	 * The whole batch runs in one transaction. An exception from any item skips
	 * setTransactionSuccessful, so endTransaction rolls back every item in the batch, and the
	 * error is only printed.
	 */
	public static void handleMultipleMessages(int messageTypeID, JsonArray responseData) {
		ActiveAndroid.beginTransaction();

		try {
			for (int i = 0; i < responseData.size(); i++) {
				JsonObject item = responseData.get(i).getAsJsonObject();

		    	JsonObject item_message = item.getAsJsonObject("message");
		    	JsonArray item_messageStatus = item.getAsJsonArray("messageStatus");
                // The sender block is optional; when it is missing, the sender names already
                // stored on existing rows stay as they are.
                JsonObject item_sender = item.has("sender") ? item.get("sender").getAsJsonObject() : null;

		    	if (item_message.get("status").getAsString().equals(STATUS_COMPLETED)) {
	            	handleSingleMessage(item_message, item_messageStatus, item_sender);
		    	} else {
		    		// A non-completed status removes the message for all users, not only those
		    		// listed in messageStatus.
		    		new Delete().from(Messages.class).where("messageID = ?", item_message.get("messageID").getAsInt()).execute();
		    	}
		    }

	    	ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
	
	/**
	 * Upserts one row per entry in messageStatus. Message-level fields are copied to every
	 * recipient's row, and per-user fields (read flag, statusID, replies, replyTime,
	 * lastUpdateTime) come from that recipient's status entry. Call it inside a transaction when
	 * writing many rows.
	 */
	public static void handleSingleMessage(JsonObject item_message, JsonArray item_messageStatus, JsonObject item_sender) throws JSONException {
		// Data
		int messageID = item_message.get("messageID").getAsInt();
		
		for (int j = 0; j < item_messageStatus.size(); j++) {
			JsonObject item_messageStatusSingle = item_messageStatus.get(j).getAsJsonObject();
		
			// Data
			int userID = item_messageStatusSingle.get("appUserID").getAsInt();
			// "read" must be present and numeric; getAsInt fails otherwise, which aborts the whole
			// batch in handleMultipleMessages.
			boolean isRead = item_messageStatusSingle.get("read").getAsInt() == 1;
			boolean isImportant = APIHelper.getIntValue(item_message.get("important")) == 1;
			boolean isSimpleReply = APIHelper.getIntValue(item_message.get("isSimpleReply")) == 1;
			
			// The lookup is by message and user, so re-syncing the same message updates the row in
			// place instead of adding a duplicate.
			Messages message = Messages.findMessage(messageID, userID);
			
			// Insert to the table if doesn't exists
			if (message == null) {
				message = new Messages();
			}
			
			message.userID = userID;
			message.messageID = messageID;
			// statusID is unique, so a status entry already stored under another message or user
			// makes save fail; that failure is caught below and only this recipient's row is
			// skipped.
			message.statusID = item_messageStatusSingle.get("statusID").getAsInt();
			message.messageTypeID = item_message.get("messageTypeID").getAsInt();
			message.title = item_message.get("title").getAsString();
			message.body = item_message.get("body").getAsString();
			message.bodyEng = APIHelper.getStringValue(item_message.get("bodyEng"));
			message.isRead = isRead;
			// The sent time shown to the user comes from the server's completionTime, not a send
			// field.
			message.sentTime = APIHelper.getStringValue(item_message.get("completionTime"));
			message.expiryDate = APIHelper.getStringValue(item_message.get("expiryDate"));
			message.actualExpiryDate = APIHelper.getStringValue(item_message.get("actualExpiryDate"));
			message.isImportant = isImportant;
			message.referenceNumber = APIHelper.getStringValue(item_message.get("referenceNumber"));
			message.isSimpleReply = isSimpleReply;
			message.filePath1 = APIHelper.getStringValue(item_message.get("filePath1"));
			message.filePath2 = APIHelper.getStringValue(item_message.get("filePath2"));
			message.filePath3 = APIHelper.getStringValue(item_message.get("filePath3"));
			message.filePath4 = APIHelper.getStringValue(item_message.get("filePath4"));
			message.filePath5 = APIHelper.getStringValue(item_message.get("filePath5"));
			message.filePath6 = APIHelper.getStringValue(item_message.get("filePath6"));
			message.filePath7 = APIHelper.getStringValue(item_message.get("filePath7"));
			message.filePath8 = APIHelper.getStringValue(item_message.get("filePath8"));
			message.filePath9 = APIHelper.getStringValue(item_message.get("filePath9"));
			message.filePath10 = APIHelper.getStringValue(item_message.get("filePath10"));
			message.filePath11 = APIHelper.getStringValue(item_message.get("filePath11"));
			message.filePath12 = APIHelper.getStringValue(item_message.get("filePath12"));
			message.filePath13 = APIHelper.getStringValue(item_message.get("filePath13"));
			message.filePath14 = APIHelper.getStringValue(item_message.get("filePath14"));
			message.filePath15 = APIHelper.getStringValue(item_message.get("filePath15"));
			message.filePath16 = APIHelper.getStringValue(item_message.get("filePath16"));
			message.filePath17 = APIHelper.getStringValue(item_message.get("filePath17"));
			message.filePath18 = APIHelper.getStringValue(item_message.get("filePath18"));
			message.filePath19 = APIHelper.getStringValue(item_message.get("filePath19"));
			message.filePath20 = APIHelper.getStringValue(item_message.get("filePath20"));
			message.originalFileName1 = APIHelper.getStringValue(item_message.get("originalFileName1"));
			message.originalFileName2 = APIHelper.getStringValue(item_message.get("originalFileName2"));
			message.originalFileName3 = APIHelper.getStringValue(item_message.get("originalFileName3"));
			message.originalFileName4 = APIHelper.getStringValue(item_message.get("originalFileName4"));
			message.originalFileName5 = APIHelper.getStringValue(item_message.get("originalFileName5"));
            message.originalFileName6 = APIHelper.getStringValue(item_message.get("originalFileName6"));
            message.originalFileName7 = APIHelper.getStringValue(item_message.get("originalFileName7"));
            message.originalFileName8 = APIHelper.getStringValue(item_message.get("originalFileName8"));
            message.originalFileName9 = APIHelper.getStringValue(item_message.get("originalFileName9"));
            message.originalFileName10 = APIHelper.getStringValue(item_message.get("originalFileName10"));
            message.originalFileName11 = APIHelper.getStringValue(item_message.get("originalFileName11"));
            message.originalFileName12 = APIHelper.getStringValue(item_message.get("originalFileName12"));
            message.originalFileName13 = APIHelper.getStringValue(item_message.get("originalFileName13"));
            message.originalFileName14 = APIHelper.getStringValue(item_message.get("originalFileName14"));
            message.originalFileName15 = APIHelper.getStringValue(item_message.get("originalFileName15"));
            message.originalFileName16 = APIHelper.getStringValue(item_message.get("originalFileName16"));
            message.originalFileName17 = APIHelper.getStringValue(item_message.get("originalFileName17"));
            message.originalFileName18 = APIHelper.getStringValue(item_message.get("originalFileName18"));
            message.originalFileName19 = APIHelper.getStringValue(item_message.get("originalFileName19"));
            message.originalFileName20 = APIHelper.getStringValue(item_message.get("originalFileName20"));
			message.replyType = APIHelper.getStringValue(item_message.get("replyType"));
			message.replyTitle = APIHelper.getStringValue(item_message.get("replyTitle"));
			message.replyNumberStart = APIHelper.getIntValue(item_message.get("replyNumberStart"));
			message.replyNumberEnd = APIHelper.getIntValue(item_message.get("replyNumberEnd"));
			message.replyOption1 = APIHelper.getStringValue(item_message.get("replyOption1"));
			message.replyOption2 = APIHelper.getStringValue(item_message.get("replyOption2"));
			message.replyOption3 = APIHelper.getStringValue(item_message.get("replyOption3"));
			message.replyOption4 = APIHelper.getStringValue(item_message.get("replyOption4"));
			message.replyOption5 = APIHelper.getStringValue(item_message.get("replyOption5"));
			message.reply2Type = APIHelper.getStringValue(item_message.get("reply2Type"));
			message.reply2Title = APIHelper.getStringValue(item_message.get("reply2Title"));
			message.reply2NumberStart = APIHelper.getIntValue(item_message.get("reply2NumberStart"));
			message.reply2NumberEnd = APIHelper.getIntValue(item_message.get("reply2NumberEnd"));
			message.reply2Option1 = APIHelper.getStringValue(item_message.get("reply2Option1"));
			message.reply2Option2 = APIHelper.getStringValue(item_message.get("reply2Option2"));
			message.reply2Option3 = APIHelper.getStringValue(item_message.get("reply2Option3"));
			message.reply2Option4 = APIHelper.getStringValue(item_message.get("reply2Option4"));
			message.reply2Option5 = APIHelper.getStringValue(item_message.get("reply2Option5"));
			message.reply3Type = APIHelper.getStringValue(item_message.get("reply3Type"));
			message.reply3Title = APIHelper.getStringValue(item_message.get("reply3Title"));
			message.reply3NumberStart = APIHelper.getIntValue(item_message.get("reply3NumberStart"));
			message.reply3NumberEnd = APIHelper.getIntValue(item_message.get("reply3NumberEnd"));
			message.reply3Option1 = APIHelper.getStringValue(item_message.get("reply3Option1"));
			message.reply3Option2 = APIHelper.getStringValue(item_message.get("reply3Option2"));
			message.reply3Option3 = APIHelper.getStringValue(item_message.get("reply3Option3"));
			message.reply3Option4 = APIHelper.getStringValue(item_message.get("reply3Option4"));
			message.reply3Option5 = APIHelper.getStringValue(item_message.get("reply3Option5"));
			message.reply4Type = APIHelper.getStringValue(item_message.get("reply4Type"));
			message.reply4Title = APIHelper.getStringValue(item_message.get("reply4Title"));
			message.reply4NumberStart = APIHelper.getIntValue(item_message.get("reply4NumberStart"));
			message.reply4NumberEnd = APIHelper.getIntValue(item_message.get("reply4NumberEnd"));
			message.reply4Option1 = APIHelper.getStringValue(item_message.get("reply4Option1"));
			message.reply4Option2 = APIHelper.getStringValue(item_message.get("reply4Option2"));
			message.reply4Option3 = APIHelper.getStringValue(item_message.get("reply4Option3"));
			message.reply4Option4 = APIHelper.getStringValue(item_message.get("reply4Option4"));
			message.reply4Option5 = APIHelper.getStringValue(item_message.get("reply4Option5"));
			message.reply5Type = APIHelper.getStringValue(item_message.get("reply5Type"));
			message.reply5Title = APIHelper.getStringValue(item_message.get("reply5Title"));
			message.reply5NumberStart = APIHelper.getIntValue(item_message.get("reply5NumberStart"));
			message.reply5NumberEnd = APIHelper.getIntValue(item_message.get("reply5NumberEnd"));
			message.reply5Option1 = APIHelper.getStringValue(item_message.get("reply5Option1"));
			message.reply5Option2 = APIHelper.getStringValue(item_message.get("reply5Option2"));
			message.reply5Option3 = APIHelper.getStringValue(item_message.get("reply5Option3"));
			message.reply5Option4 = APIHelper.getStringValue(item_message.get("reply5Option4"));
			message.reply5Option5 = APIHelper.getStringValue(item_message.get("reply5Option5"));
			message.userReply = APIHelper.getStringValue(item_messageStatusSingle.get("userReply"));
			message.userReply2 = APIHelper.getStringValue(item_messageStatusSingle.get("userReply2"));
			message.userReply3 = APIHelper.getStringValue(item_messageStatusSingle.get("userReply3"));
			message.userReply4 = APIHelper.getStringValue(item_messageStatusSingle.get("userReply4"));
			message.userReply5 = APIHelper.getStringValue(item_messageStatusSingle.get("userReply5"));
			message.lastUpdateTime = APIHelper.getStringValue(item_messageStatusSingle.get("lastUpdateTime"));

            // When there is no sender block, new rows keep null names; getSenderName then falls
            // back to "admin".
            if (item_sender != null) {
                message.senderNameEng = APIHelper.getStringValue(item_sender.get("senderNameEng"));
                message.senderNameChi = APIHelper.getStringValue(item_sender.get("senderNameChi"));
                message.senderNameSChi = APIHelper.getStringValue(item_sender.get("senderNameSChi"));
            }

            message.isFlexibleReply = APIHelper.getIntValue(item_message.get("isFlexibleReply")) == 1;
            message.isHomework = APIHelper.getIntValue(item_message.get("isHomework")) == 1;
            message.hasQuestions = APIHelper.getIntValue(item_message.get("hasQuestions")) == 1;
			message.replyTime = APIHelper.getStringValue(item_messageStatusSingle.get("replyTime"));
			message.sentToGroups = APIHelper.getStringValue(item_message.get("sentToGroups"));
			message.shareLink = APIHelper.getStringValue(item_message.get("shareLink"));
			message.modifyBeforeDeadline = APIHelper.getIntValue(item_message.get("modifyBeforeDeadline")) == 1;

            // A failed save is caught here, so the remaining recipients are still written and the
            // batch transaction still commits.
            try {
                message.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
	
	public static void removeAllUserMessages(String userIDs) {
		new Delete().from(Messages.class).where("userID IN (" + userIDs.replaceAll("[^,]+", "?") + ")", (Object[]) userIDs.split(",")).execute();
	}

    public static void removeNonExistingMessages(AppUser appUser, AppUserTypes updatingUserType, AppUserTypes currentUserType) {
        new Delete().from(Messages.class).where("userID = ? AND messageTypeID NOT IN (" + updatingUserType.messageTypes + ") AND messageTypeID NOT IN (" + currentUserType.messageTypes + ")", appUser.userID).execute();
    }

	/**
	 * Counts local rows sharing this messageID, meaning the recipients stored on this device, not
	 * the server total.
	 */
	public int countRecipients() {
		return new Select().from(Messages.class).where("messageID = ?", messageID).count();
	}

    public DateTime getActualExpired() {
        return DateTimeHelper.getFormattedDateTime(actualExpiryDate);
    }
	
	public String getAttachment(String originalFileName) {
		// Null and empty names both display as "None".
		return originalFileName != null ? (!originalFileName.equals("") ? originalFileName : "None") : "None";
	}
	
	/**
	 * The argument is only checked for being non-empty and is never shown. An empty or null value
	 * returns "". The all-zero date is the server's "no expiry" value and also gives "".
	 */
	public String getExpiryDate(String notExipredText) {
		if (notExipredText != null && !notExipredText.isEmpty()) {
			return expiryDate.equals("0000-00-00 00:00:00") ? "" : DateTimeHelper.formattedDate(expiryDate);
		} else {
			return "";
		}
	}
	
	public DateTime getExpiryDateTime() {
		return DateTimeHelper.getFormattedDateTime(expiryDate);
	}
	
	public String getHTML() {
		// bodyEng is used for English when present, otherwise body. Both Chinese variants always
		// use body.
		String useText = LanguageHelper.isNotEmpty(bodyEng) ? bodyEng : body;
		return UIHelpers.getHTML(LanguageHelper.getLocalizedText(useText, body, body));
	}
	
	public MessageTypes getMessageType() {
		return new Select().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).executeSingle();
	}

    public String getSenderName() {
        // Without an English name the English display falls back to "admin"; the Chinese names are
        // passed through as stored.
        String useText = LanguageHelper.isNotEmpty(senderNameEng) ? senderNameEng : "admin";
        return LanguageHelper.getLocalizedText(useText, senderNameChi, senderNameSChi);
    }
	
	public String getSentTime() {
		return !sentTime.isEmpty() ? DateTimeHelper.formattedDate(sentTime) : "";
	}
	
	public String getTitle() {
		// A two-line title holds English on the first line and Chinese on the second, which is
		// used for both Chinese variants. For example "Trip\nTrip-zh" gives "Trip" in English. A
		// one-line title is returned unchanged in every language.
		String[] messageTitle = title.split("\\r?\\n");
		return messageTitle.length > 1 ? LanguageHelper.getLocalizedText(messageTitle[0], messageTitle[1], messageTitle[1]) : title;
	}
	
	/**
	 * These checks call equals on the stored type, so they rely on sync having set it to a
	 * non-null string.
	 */
	public boolean hasReplyField1() {
		return !replyType.equals("");
	}
	
	public boolean hasReplyField2() {
		return !reply2Type.equals("");
	}
	
	public boolean hasReplyField3() {
		return !reply3Type.equals("");
	}
	
	public boolean hasReplyField4() {
		return !reply4Type.equals("");
	}
	
	public boolean hasReplyField5() {
		return !reply5Type.equals("");
	}
	
	public boolean hasReplyFields() {
        // Flexible-reply messages do not use the five fixed slots; whether questions exist is
        // taken from hasQuestions alone.
        if (isFlexibleReply) {
            return hasQuestions;
        } else {
            return !replyType.equals("") || !reply2Type.equals("") || !reply3Type.equals("") ||
                    !reply4Type.equals("") || !reply5Type.equals("");
        }
	}
	
	public boolean hasSimpleReplied() {
		return replyTime != null && !replyTime.isEmpty();
	}
	
	public boolean hasUserReplies() {
        // For flexible replies, the only sign of an answer is a non-empty replyTime, because the
        // answers are not held in userReply fields.
        if (isFlexibleReply) {
            return replyTime != null && !replyTime.isEmpty();
        } else {
            return !userReply.equals("") || !userReply2.equals("") || !userReply3.equals("") ||
                    !userReply4.equals("") || !userReply5.equals("");
        }
	}
	
	/**
	 * Prefers actualExpiryDate and falls back to expiryDate when it is null, empty or the server's
	 * all-zero "no expiry" value.
	 */
	public boolean isActualExpired() {
		if (actualExpiryDate != null && !actualExpiryDate.equals("") && !actualExpiryDate.equals("0000-00-00 00:00:00")) {
			// Expired includes the exact expiry instant, because the check is "not after now".
			return !getActualExpired().isAfterNow();
		} else {
			return isExpired();
		}
	}
	
	public boolean isEditable() {
		// Editing is allowed only when the message permits changes and the displayed expiry has
		// not passed; actualExpiryDate is not considered here.
		return modifyBeforeDeadline && !isExpired();
	}
	
	public boolean isExpired() {
		// No expiry date (empty or the all-zero value) means the message never expires.
		if (expiryDate != null && !expiryDate.equals("") && !expiryDate.equals("0000-00-00 00:00:00")) {
			return !getExpiryDateTime().isAfterNow();
		} else {
			return false;
		}
	}
	
	/**
	 * Writes to the database immediately, so unread counts change as soon as this returns.
	 */
	public void markAsRead() {
		isRead = true;
		save();		
	}
	
}
