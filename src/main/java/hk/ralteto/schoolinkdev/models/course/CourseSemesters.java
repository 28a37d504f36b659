/*
 * Rebuilds the local semester, timetable, calendar, schedule, group and room tables from one
 * semester JSON object and exposes the stored semester. handleJson first wipes those eight tables
 * in one transaction. In a second transaction it saves the semester row and hands each nested
 * array to the matching handleJson, and Timetables.handleJson in turn fills TimetableDays and
 * TimetablePeriods. Courses and CourseUnits are not touched here.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name="CourseSemesters")
public class CourseSemesters extends Model {
    @Column(name = "courseSemesterID", unique = true)
    public int courseSemesterID;
    @Column(name = "semesterID")
    public int semesterID;
    @Column(name = "semesterName")
    public String semesterName;
    @Column(name = "startDate")
    public String startDate;
    @Column(name = "endDate")
    public String endDate;
    @Column(name = "classType")
    public String classType;
    @Column(name = "datesPerWeek")
    public String datesPerWeek;
    @Column(name = "datesPerCycle")
    public String datesPerCycle;
    @Column(name = "saturdayType")
    public String saturdayType;
    @Column(name = "isEnabled")
    public boolean isEnabled;

    /**
     * Takes the first row with no filter; after a successful handleJson the table holds only the
     * one semester it saved.
     */
    public static CourseSemesters getActiveSemester(){
        return new Select().from(CourseSemesters.class).executeSingle();
    }

    /**
     * Exceptions in either step are printed and swallowed, so the caller gets no signal of
     * failure.
     */
    public static void handleJson(JsonObject json){
        try{
            // The wipe commits on its own, so if the second block later fails and rolls back,
            // these tables are left empty rather than holding the previous data.
            ActiveAndroid.beginTransaction();
            new Delete().from(CourseSemesters.class).execute();
            new Delete().from(CourseSchedules.class).execute();
            new Delete().from(CourseGroups.class).execute();
            new Delete().from(CourseRooms.class).execute();
            new Delete().from(Timetables.class).execute();
            new Delete().from(TimetableDays.class).execute();
            new Delete().from(TimetablePeriods.class).execute();
            new Delete().from(SemesterCalendars.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Everything from here on is one unit: a missing key or bad value anywhere, including in
        // the nested arrays, skips setTransactionSuccessful and rolls back every row saved in this
        // block.
        try{
            ActiveAndroid.beginTransaction();
            CourseSemesters cs = new CourseSemesters();
            cs.courseSemesterID = json.get("courseSemesterID").getAsInt();
            cs.semesterID = json.get("semesterID").getAsInt();
            cs.semesterName = json.get("semesterName").getAsString();
            cs.startDate = json.get("startDate").getAsString();
            cs.endDate = json.get("endDate").getAsString();
            cs.classType = json.get("classType").getAsString();
            cs.datesPerWeek = json.get("datesPerWeek").getAsString();
            // datesPerCycle goes through getStringValue instead of getAsString, unlike the fields
            // around it.
            cs.datesPerCycle = APIHelper.getStringValue(json.get("datesPerCycle"));
            cs.saturdayType = json.get("saturdayType").getAsString();
            // Only 1 counts as enabled.
            cs.isEnabled = json.get("isEnabled").getAsInt() == 1;
            cs.save();

            // do the rest
            Timetables.handleJson(json.get("timetables").getAsJsonArray());
            SemesterCalendars.handleJson(json.get("semesterCalendars").getAsJsonArray());
            CourseSchedules.handleJson(json.get("courseSchedules").getAsJsonArray());
            CourseGroups.handleJson(json.get("courseGroups").getAsJsonArray());
            CourseRooms.handleJson(json.get("courseRooms").getAsJsonArray());

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
    public CourseSemesters(){super();}
}
