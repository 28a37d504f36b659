/*
 * ActiveAndroid table of days within a timetable, with a name, key, sort order and remarks.
 * Timetables.handleJson calls handleJson for each timetable's timetableDays array. After saving
 * each day, handleJson passes that day's timetablePeriods array to TimetablePeriods.handleJson, so
 * days and periods are filled together. findTimetableDays fetches a day by timetable ID and day
 * ID.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name="TimetableDays")
public class TimetableDays extends Model {
    @Column(name = "dayID", unique = true)
    public int dayID;
    @Column(name = "timetableID")
    public int timetableID;
    @Column(name = "dayName")
    public String dayName;
    @Column(name = "dayKey")
    public String dayKey;
    @Column(name = "sortOrder")
    public int sortOrder;
    @Column(name = "remarks")
    public String remarks;
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    /**
     * Matches both IDs, even though dayID is also declared unique on its own.
     */
    public static TimetableDays findTimetableDays(int timetableID ,int dayID ){
        return CallbackNotifier.selectFrom(TimetableDays.class)
                .where("timetableID = ? AND dayID = ?",
                        timetableID,dayID)
                .executeSingle();
    }

    /**
     * Each day is saved before its periods are parsed, so if a period fails, that day row stays
     * saved inside the enclosing transaction until the transaction rolls back.
     */
    public static void handleJson(JsonArray json ){
        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            TimetableDays td = new TimetableDays();
            td.dayID = obj.get("dayID").getAsInt();
            td.timetableID = obj.get("timetableID").getAsInt();
            td.dayName = obj.get("dayName").getAsString();
            td.dayKey = obj.get("dayKey").getAsString();
            td.sortOrder = obj.get("sortOrder").getAsInt();
            // remarks goes through getStringValue rather than getAsString, so it is read
            // differently from the other string fields.
            td.remarks = APIHelper.getStringValue(obj.get("remarks"));
            td.lastUpdateTime = obj.get("lastUpdateTime").getAsString();

            td.save();

            TimetablePeriods.handleJson(obj.get("timetablePeriods").getAsJsonArray());
        }
    }
    public TimetableDays(){super();}
}
