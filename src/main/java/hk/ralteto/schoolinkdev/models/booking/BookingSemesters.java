/*
 * Serializable semester with a name and date range, its timetable, and its list of cycle days.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;
import java.util.List;

public class BookingSemesters implements Serializable {

    public int semesterID;

    public String semesterName;

    public String startDate;

    public String endDate;

    public BookingTimetable timetable;

    public List<BookingCycleDay> cycleDays;

    /**
     * This class and BookingCycleDay are inner classes, not static ones. Each instance holds a
     * hidden reference to an enclosing BookingSemesters and can only be created through one.
     */
    public class BookingTimetable implements Serializable {

        public int timetableID;

        public String timetableName;

        public String startDate;

        public String endDate;
    }

    public class BookingCycleDay implements Serializable {

        public int cycleDayID;

        public String cycleDayName;

        public String cycleDayKey;
    }
}
