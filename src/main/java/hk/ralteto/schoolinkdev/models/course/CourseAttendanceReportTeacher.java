/*
 * Serializable group-level attendance summary whose lessons list holds per-lesson aggregates;
 * unlike CourseAttendanceReport, courseGroupID here is a String, and a studentCount is carried.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

public class CourseAttendanceReportTeacher implements Serializable{

    public List<CourseAttendanceReportTeacherData> lessons;
    public int studentCount;
    public int currentLessonCount;
    public double currentPercentage;
    public String courseUnitName;
    public String courseGroupName;
    public int totalLessonCount;
    public double totalPercentage;
    public int punctualCount;
    public int lateCount;
    public String courseGroupID;
}
