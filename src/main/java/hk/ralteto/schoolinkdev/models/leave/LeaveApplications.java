/*
 * Mirrors leave applications received as JSON in a local ActiveAndroid table. handleJsonArray
 * replaces the whole table in one transaction, saving each element through handleJsonObject. The
 * static queries list rows newest first by lastUpdateTime and split them by whether readTime is
 * empty, and getLeaveDuration turns a row's start and end into a day count at eight hours per day.
 */
package hk.ralteto.schoolinkdev.models.leave;

import android.annotation.SuppressLint;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "LeaveApplications")
public class LeaveApplications extends Model {

    public final static String PERSONAL_LEAVE = "personal-leave";
    public final static String SICK_LEAVE = "sick-leave";

    /**
     * Unique per row, so findApplication can expect at most one match.
     */
    @Column(name = "applicationID", unique = true)
    public int applicationID;

    @Column(name = "leaveUserID", notNull = true)
    public int leaveUserID;

    @Column(name = "leaveUserName", notNull = false)
    public String leaveUserName;

    @Column(name = "leaveUserGroup", notNull = false)
    public String leaveUserGroup;

    @Column(name = "leaveType", notNull = true)
    public String leaveType;

    @Column(name = "startDate", notNull = true)
    public String startDate;

    @Column(name = "startTime", notNull = true)
    public String startTime;

    @Column(name = "endDate", notNull = true)
    public String endDate;

    @Column(name = "endTime", notNull = true)
    public String endTime;

    @Column(name = "leaveReason")
    public String leaveReason;

    @Column(name = "attachmentFile")
    public String attachmentFile;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "readUserID")
    public int readUserID;

    @Column(name = "readTime")
    public String readTime;

    /**
     * Both counts load the full filtered list and take its size.
     */
    public static int countReadApplications() {
        return getReadApplications().size();
    }

    public static int countUnreadApplications() {
        return getUnreadApplications().size();
    }

    public static LeaveApplications findApplication(int _application) {
        return CallbackNotifier.selectFrom(LeaveApplications.class)
                .where("applicationID = ?", _application)
                .executeSingle();
    }

    public static List<LeaveApplications> getAllApplications() {
        return new Select().from(LeaveApplications.class)
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    /**
     * This filter and getUnreadApplications' are exact opposites, as is isRead, so each row lands
     * in exactly one list; a null and an empty readTime both mean unread.
     */
    public static List<LeaveApplications> getReadApplications() {
        return new Select().from(LeaveApplications.class)
                .where("readTime IS NOT NULL AND readTime <> ''")
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    public static List<LeaveApplications> getUnreadApplications() {
        return new Select().from(LeaveApplications.class)
                .where("readTime IS NULL OR readTime = ''")
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    /**
     * The delete and all inserts commit together; if any element fails (for example one that is
     * not a JSON object), the exception is printed, the transaction ends without success and the
     * previous rows stay.
     */
    public static void handleJsonArray(JsonArray array) {
        ActiveAndroid.beginTransaction();
        try {

            new Delete().from(LeaveApplications.class).execute();

            for (int i = 0; i < array.size() ; i++) {
                JsonObject object = array.get(i).getAsJsonObject();
                handleJsonObject(object);
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Builds a new row from the JSON and saves it; called outside handleJsonArray nothing is
     * deleted first, so an applicationID already stored runs into the unique column.
     */
    public static LeaveApplications handleJsonObject(JsonObject object) {
        LeaveApplications item = new LeaveApplications();
        item.applicationID = APIHelper.getIntValue(object.get("applicationID"));
        item.leaveUserID = APIHelper.getIntValue(object.get("leaveUserID"));
        item.leaveType = APIHelper.getStringValue(object.get("leaveType"));
        item.startDate = APIHelper.getStringValue(object.get("startDate"));
        item.startTime = APIHelper.getStringValue(object.get("startTime"));
        item.endDate = APIHelper.getStringValue(object.get("endDate"));
        item.endTime = APIHelper.getStringValue(object.get("endTime"));
        item.leaveReason = APIHelper.getStringValue(object.get("leaveReason"));
        item.attachmentFile = APIHelper.getStringValue(object.get("attachmentFile"));
        item.lastUpdateTime = APIHelper.getStringValue(object.get("lastUpdateTime"));
        item.readUserID = APIHelper.getIntValue(object.get("readUserID"));
        item.readTime = APIHelper.getStringValue(object.get("readTime"));
        item.leaveUserName = APIHelper.getStringValue(object.get("leaveUserName"));
        item.leaveUserGroup = APIHelper.getStringValue(object.get("leaveUserGroup"));

        item.save();

        return item;
    }


    public boolean isRead() {
        return !(this.readTime == null || this.readTime.equals(""));
    }

    /**
     * Returns the leave length as text in days, counting eight hours as one day.
     */
    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    public String getLeaveDuration() {
        // An empty endDate means a single day, reported as "1" without any parsing.
        if (endDate.isEmpty()) {
            return "1";
        } else {

            // Dates must be yyyy-MM-dd and times HH:mm; anything else throws ParseException and
            // drops to the fallback return.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date d1 = null;
            Date d2 = null;
            try {
                d1 = sdf.parse(startDate + " " + startTime);
                d2 = sdf.parse(endDate + " " + endTime);
                // Counted ms: 8 hours per calendar day spanned plus the time-of-day span. For
                // example 09:00 to 17:00 on one day is 28,800,000 ms, giving "8.0"/"1.0" = "1.0".
                long dayCount = Math.round((sdf.parse(endDate + " 00:00").getTime()
                        - sdf.parse(startDate + " 00:00").getTime()) / (24 * 60 * 60 * 1000d));
                // The time part is end time minus start time on the start date, so it can be
                // negative: two calendar days apart from 09:00 to 13:00 gives 16 h + 4 h = 20 h,
                // "2.5"; next day 13:00 to 09:00 gives 8 h - 4 h = 4 h, "0.5".
                long different = dayCount * 8 * 60 * 60 * 1000L
                        + (sdf.parse(startDate + " " + endTime).getTime() - d1.getTime());
                // Zero happens for identical start and end, or for example a 17:00 start with a
                // 09:00 end the next day; both fall to the return below.
                if (different != 0) {
                    // every 8 hours count as one day
                    float days = different / (8 * 60 * 60 * 1000f);
                    // %.1f uses the default locale, so the decimal mark may be a comma.
                    return String.format("%.1f", days);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Reached on a zero span or a parse failure: equal times give "0" and any others
            // "0.5", for example unparseable dates with 09:00 and 12:00.
            return startTime.equals(endTime) ? "0" : "0.5";
        }
    }

}
