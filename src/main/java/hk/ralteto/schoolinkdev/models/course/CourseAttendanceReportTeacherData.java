/*
 * One lesson row of a CourseAttendanceReportTeacher, holding that lesson's student, late and
 * punctual counts and its percentage; calendarID and mapID are kept as strings.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

public class CourseAttendanceReportTeacherData implements Serializable{
    public int lessonStudentCount;
    public String month;
    public String date;
    public double lessonPercentage;
    public int lessonLateCount;
    public String periodName;
    public String periodStartTime;
    public int lessonPunctualCount;
    public String calendarID;
    public String mapID;
}
