/*
 * Serializable per-user attendance record tied to a semester calendar entry, holding the user's
 * names in three languages, a picture reference, a numeric attendance flag and a record time.
 * Callers test the flag through the is-methods and get display text from getName and
 * getRecordTime.
 */
package hk.ralteto.schoolinkdev.models.course;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CourseAttendances implements Serializable{
    /**
     * These are the values attendanceFlag can match; a flag outside -1 to 3 makes every is-method
     * below return false.
     */
    public static final int ATT_FLAG_DISABLED = -1;
    public static final int ATT_FLAG_NORMAL = 0;
    public static final int ATT_FLAG_LATE = 1;
    public static final int ATT_FLAG_ABSENT = 2;
    public static final int ATT_FLAG_EARLY_LEAVE = 3;

    public String semesterCalendarID;
    public int userID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;
    public String userPic;
    public int attendanceFlag;
    public String recordTime;

    public String getName(){
        return LanguageHelper.getLocalizedText(nameEng,nameChi,nameSChi);
    }

    /**
     * Parses recordTime with DateTimeHelper and prints it as 24-hour HH:mm in the default locale,
     * so a stored time of 14:05:30 yields "14:05"; the no-time value yields "---".
     */
    public String getRecordTime(){
        // an all-zero timestamp means no time was recorded
        if(!recordTime.equals("00-00-00 00:00:00")){
            java.util.Locale myLocale = java.util.Locale.getDefault();
            DateTime dt = DateTimeHelper.getFormattedDateTime(this.recordTime);
            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(myLocale);
            return dateFormatter.print(dt);
        } else {
            return "---";
        }
    }

    public boolean isDisabled(){
        return this.attendanceFlag == ATT_FLAG_DISABLED;
    }

    public boolean isNormal(){
        return this.attendanceFlag == ATT_FLAG_NORMAL;
    }

    public boolean isLate(){
        return this.attendanceFlag == ATT_FLAG_LATE;
    }

    public boolean isAbsent(){
        return this.attendanceFlag == ATT_FLAG_ABSENT;
    }

    public boolean isEarlyLeave(){
        return this.attendanceFlag == ATT_FLAG_EARLY_LEAVE;
    }
}
