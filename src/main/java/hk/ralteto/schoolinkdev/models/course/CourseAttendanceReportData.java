/*
 * One lesson entry of a CourseAttendanceReport; attendanceFlag is a boxed Integer, so it may be
 * null.
 */
package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

public class CourseAttendanceReportData implements Serializable{
    public String date;
    public String month;
    public String periodName;
    public String periodStartTime;
    public Integer attendanceFlag;
}
