/*
 * Serializable holder for one course group's attendance summary: identifiers, unit code and name,
 * lesson, late and punctual counts, two percentages, and a list of per-lesson entries.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

public class CourseAttendanceReport implements Serializable{
    public int courseGroupID;
    public int courseUnitID;
    public int courseSemesterID;
    public String courseUnitCode;
    public String courseUnitName;
    public String courseGroupName;
    public int totalLessonCount;
    public int lateCount;
    public int punctualCount;
    public double currentPercentage;
    public int currentLessonCount;
    public double totalPercentage;

    public List<CourseAttendanceReportData> courseAttendances;
}
