/*
 * ActiveAndroid table of timetables, each valid between a start date and an end date. handleJson,
 * called from CourseSemesters.handleJson, saves each timetable and then hands its timetableDays
 * array to TimetableDays.handleJson, which in turn stores the periods, so it is the entry point
 * for the whole timetable tree. findTimetables picks the timetable whose date range contains a
 * given date.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name="Timetables")
public class Timetables extends Model {
    @Column(name = "timetableID", unique = true)
    public int timetableID;
    @Column(name = "customerID")
    public int customerID;
    @Column(name = "semesterID")
    public int semesterID;
    @Column(name = "timetableName")
    public String timetableName;
    @Column(name = "startDate")
    public String startDate;
    @Column(name = "endDate")
    public String endDate;
    @Column(name = "startTime")
    public String startTime;
    @Column(name = "endTime")
    public String endTime;
    /**
     * Kept as a raw int, unlike the isEnabled booleans in the other tables.
     */
    @Column(name = "enabled")
    public int enabled;
    @Column(name = "remarks")
    public String remarks;
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    /**
     * BETWEEN is inclusive at both ends and compares the stored text, so testDate must share the
     * format of startDate and endDate. A date equal to endDate still matches, and when ranges
     * overlap only a single row is returned.
     */
    public static Timetables findTimetables(String testDate ){
        return CallbackNotifier.selectFrom(Timetables.class).where("? BETWEEN startDate AND endDate",testDate).executeSingle();
    }

    public static void handleJson(JsonArray json ){
        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            Timetables cp = new Timetables();
            cp.timetableID = obj.get("timetableID").getAsInt();
            cp.customerID = obj.get("customerID").getAsInt();
            cp.semesterID = obj.get("semesterID").getAsInt();
            cp.timetableName = obj.get("timetableName").getAsString();
            cp.startDate = obj.get("startDate").getAsString();
            cp.endDate = obj.get("endDate").getAsString();
            cp.startTime = obj.get("startTime").getAsString();
            cp.endTime = obj.get("endTime").getAsString();
            cp.enabled = obj.get("enabled").getAsInt();
            // remarks goes through getStringValue rather than getAsString.
            cp.remarks = APIHelper.getStringValue(obj.get("remarks"));
            cp.lastUpdateTime = obj.get("lastUpdateTime").getAsString();

            cp.save();

            TimetableDays.handleJson(obj.get("timetableDays").getAsJsonArray());
        }
    }
    public Timetables(){super();}
}
