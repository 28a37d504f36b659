/*
 * Records in the ActiveAndroid MessageMarked table which messages a user has marked, keyed by
 * message, message type and user. The static methods query these rows or add one.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "MessageMarked")
public class MessageMarked extends Model {

	@Column(name = "messageID")
	public int messageID;

	@Column(name = "messageTypeID")
	public int messageTypeID;

	@Column(name = "userID")
	public int userID;

	public static List<MessageMarked> getAllMessageMarked(int messageTypeID, int userID) {

		return new Select().from(MessageMarked.class).where("userID = ? AND messageTypeID = ?", userID, messageTypeID).execute();
	}

	public static List<MessageMarked> getAllListDisplayMessageMarked(int messageTypeID, String userIDs) {

		// userIDs is pasted into the IN clause, so its text must be comma-separated IDs such as
		// 12,15. messageTypeID stays a bound parameter.
		return new Select().from(MessageMarked.class).where("userID IN (" + userIDs + ") AND messageTypeID = ?", messageTypeID).execute();
	}

	public static List<MessageMarked> getMessageMarked(int messageID, int userID) {

		return new Select().from(MessageMarked.class).where("messageID = ? AND userID = ?", messageID, userID).execute();
	}

	/**
	 * Adds a new row without checking for an existing mark, and returns the row ID that save()
	 * gives back.
	 */
	public static Long saveMarked(int messageID, int messageTypeID, int userID) {
	
		MessageMarked marked = new MessageMarked();
		
		marked.messageID = messageID;
		marked.messageTypeID = messageTypeID;
		marked.userID = userID;

		return marked.save();
	}
}
