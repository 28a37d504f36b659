/*
 * Serializable timetable day with an ID, a name and its list of calendar entries.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;
import java.util.List;

public class BookingTimetableDays implements Serializable {

    public int dayID;

    public String dayName;

    public List<BookingCalendars> calendars;
}
