package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import support.common.callback.notifier.CallbackNotifier;

import java.util.List;

/**
 * Local cache of contact records (messages from parents to the school), fully replaced by
 * handleJsonArray. A record is read once the school has marked it (readTime set).
 */
@Table(name = "ContactRecords")
public class ContactRecords extends Model {

    /**
     * handleJsonObject looks the ID up before saving, so a repeated ID updates its row instead of
     * clashing with the unique column.
     */
    @Column(name = "recordID", unique = true)
    public int recordID;

    /**
     * The name of the user the record is about, as the server shows it.
     */
    @Column(name = "relatedUser")
    public String relatedUser;

    @Column(name = "content")
    public String content;

    @Column(name = "attachmentFile")
    public String attachmentFile;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "readUserID")
    public int readUserID;

    @Column(name = "readTime")
    public String readTime;

    public static int countUnreadRecords() {
        // Uses the same rule as isRead: a null or empty readTime counts as unread.
        return new Select().from(ContactRecords.class)
                .where("readTime IS NULL OR readTime = ''")
                .count();
    }

    /**
     * Returns null when no row has this ID.
     */
    public static ContactRecords findRecord(int recordID) {
        return CallbackNotifier.selectFrom(ContactRecords.class)
                .where("recordID = ?", recordID)
                .executeSingle();
    }

    public static List<ContactRecords> getAllRecords() {
        // lastUpdateTime is sorted as text, so newest first holds only when the server sends
        // year-first timestamps of fixed width.
        return new Select().from(ContactRecords.class)
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    /**
     * Delete and inserts share one transaction, so a bad element leaves the old rows in place.
     */
    public static void handleJsonArray(JsonArray array) {
        ActiveAndroid.beginTransaction();
        try {
            // Deleting first drops every record that is missing from the new array, and an empty
            // array clears the cache.
            new Delete().from(ContactRecords.class).execute();
            for (int i = 0; i < array.size(); i++) {
                handleJsonObject(array.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is printed and swallowed. Without setTransactionSuccessful the delete is
            // rolled back, and the caller gets no signal.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Stores one record, replacing the stored row with the same recordID.
     */
    public static ContactRecords handleJsonObject(JsonObject object) {
        int recordID = APIHelper.getIntValue(object.get("recordID"));
        // Inside handleJsonArray the table was just emptied, so this finds only a row saved
        // earlier from the same array. A repeated ID therefore ends with the later element's
        // fields.
        ContactRecords record = findRecord(recordID);
        if (record == null) {
            record = new ContactRecords();
            record.recordID = recordID;
        }
        record.relatedUser = APIHelper.getStringValue(object.get("relatedUser"));
        record.content = APIHelper.getStringValue(object.get("content"));
        record.attachmentFile = APIHelper.getStringValue(object.get("attachmentFile"));
        record.lastUpdateTime = APIHelper.getStringValue(object.get("lastUpdateTime"));
        record.readUserID = APIHelper.getIntValue(object.get("readUserID"));
        record.readTime = APIHelper.getStringValue(object.get("readTime"));
        record.save();
        return record;
    }

    /**
     * Null or empty readTime means unread.
     */
    public boolean isRead() {
        return !(readTime == null || readTime.equals(""));
    }
}
