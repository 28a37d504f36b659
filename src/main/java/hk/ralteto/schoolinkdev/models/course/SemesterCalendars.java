/*
 * ActiveAndroid table of calendar dates, each mapping a date to a timetable and a day, with every
 * column stored as text. handleJson saves one row per JSON element during
 * CourseSemesters.handleJson. findCalendar looks a row up by its date text, and the two helpers
 * turn calendarDate into a display string or a java.util.Calendar.
 */
package hk.ralteto.schoolinkdev.models.course;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

@Table(name="SemesterCalendars")
public class SemesterCalendars extends Model {
    @Column(name = "calendarID", unique = true)
    public String calendarID;
    @Column(name = "customerID")
    public String customerID;
    @Column(name = "semesterID")
    public String semesterID;
    @Column(name = "timetableID")
    public String timetableID;
    @Column(name = "dayID")
    public String dayID;
    @Column(name = "calendarDate")
    public String calendarDate;

    public static void handleJson(JsonArray json ){

        for(int i=0; i<json.size();i++){
            JsonObject obj = json.get(i).getAsJsonObject();

            SemesterCalendars sc = new SemesterCalendars();
            sc.calendarID = obj.get("calendarID").getAsString();
            sc.customerID = obj.get("customerID").getAsString();
            sc.semesterID = obj.get("semesterID").getAsString();
            sc.timetableID = obj.get("timetableID").getAsString();
            sc.dayID = obj.get("dayID").getAsString();
            sc.calendarDate = obj.get("calendarDate").getAsString();

            sc.save();
        }
    }

    /**
     * This is an exact text match, so the argument must use the same format as the stored
     * calendarDate.
     */
    public static SemesterCalendars findCalendar(String calendarDate ){
        return CallbackNotifier.selectFrom(SemesterCalendars.class).where("calendarDate = ?",calendarDate).executeSingle();

    }

    public SemesterCalendars(){super();}

    public String calendarDateDisplay(){
        // Joda parses the text as ISO, and the pattern prints the day, the short month name in the
        // default locale and the four-digit year.
        DateTime dt = new DateTime(calendarDate);
        return dt.toString("dd MMM yyyy");
    }

    /**
     * Parses calendarDate as yyyy-MM-dd; if parsing fails, the stack trace is printed and the
     * Calendar keeps the current time from getInstance.
     */
    public Calendar convert2JavaCalendar(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.TRADITIONAL_CHINESE);
        try {
            Date date = formatter.parse(this.calendarDate);
            c.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return c;
    }
}
