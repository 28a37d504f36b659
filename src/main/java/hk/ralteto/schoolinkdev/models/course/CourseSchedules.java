/*
 * ActiveAndroid table of weekly schedule slots, each naming a semester, timetable, period and day.
 * handleJson stores the slots during CourseSemesters.handleJson. The lookups then resolve a slot
 * either by its own ID or by the timetable, period and day it sits in, and getCoursePeriod follows
 * periodID to the matching TimetablePeriods row.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

@Table(name="CourseSchedules")
public class CourseSchedules extends Model {
    @Column(name = "courseScheduleID", unique = true)
    public int courseScheduleID;
    @Column(name = "courseSemesterID")
    public int courseSemesterID;
    /**
     * This column is still stored and read from JSON even though it is deprecated, so the payload
     * must carry courseTimeID and coursePeriodID or parsing throws.
     */
    @Column(name = "courseTimeID")
    @Deprecated
    public int courseTimeID;
    @Column(name = "coursePeriodID")
    @Deprecated
    public int coursePeriodID;
    @Column(name = "scheduleDay")
    public int scheduleDay;
    @Column(name = "timetableID")
    public int timetableID;
    @Column(name = "periodID")
    public int periodID;
    @Column(name = "dayID")
    public int dayID;

    /**
     * All eight keys are read with getAsInt, so each must be present and numeric for a row to be
     * saved.
     */
    public static void handleJson(JsonArray json ){

        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            CourseSchedules cs = new CourseSchedules();
            cs.courseScheduleID = obj.get("courseScheduleID").getAsInt();
            cs.courseSemesterID = obj.get("courseSemesterID").getAsInt();
            cs.courseTimeID = obj.get("courseTimeID").getAsInt();
            cs.coursePeriodID = obj.get("coursePeriodID").getAsInt();
            cs.scheduleDay = obj.get("scheduleDay").getAsInt();
            cs.timetableID = obj.get("timetableID").getAsInt();
            cs.periodID = obj.get("periodID").getAsInt();
            cs.dayID = obj.get("dayID").getAsInt();

            cs.save();
        }
    }

    public TimetablePeriods getCoursePeriod(){
        return CallbackNotifier.selectFrom(TimetablePeriods.class).where("periodID = ?",this.periodID).executeSingle();
    }

    /**
     * Matches all three columns at once; tt and tp are dereferenced for their IDs, so neither may
     * be null.
     */
    public static CourseSchedules findSchedule(Timetables tt, TimetablePeriods tp,int dayID ){
        return CallbackNotifier.selectFrom(CourseSchedules.class)
                .where("timetableID = ? AND periodID = ? AND dayID = ?",
                        tt.timetableID,tp.periodID,dayID)
                .executeSingle();
    }

    public static CourseSchedules findSchedule(int courseScheduleID ){
        return CallbackNotifier.selectFrom(CourseSchedules.class)
                .where("courseScheduleID = ?",
                        courseScheduleID)
                .executeSingle();
    }

    public CourseSchedules(){super();}
}
