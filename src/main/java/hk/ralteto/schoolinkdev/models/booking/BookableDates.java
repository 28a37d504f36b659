/*
 * Serializable record of one bookable date and time slot, with the resources still free in it and
 * any booking already made. Its display methods turn the stored date and time strings into a
 * single label.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.List;

public class BookableDates implements Serializable {

    public String calendarDate;

    public String cycleDay;

    public String startTime;

    public String endTime;

    public List<BookingResources> availableResources;

    public BookingResources bookedResources;

    public boolean bookedBefore;

    public String bookedPerson;

    /**
     * Formats the date as day, short month and weekday. When cycleDay is set, it goes inside the
     * same brackets after a comma. The result ends with the time range from getDuration.
     */
    public String calendarDateDisplay() {
        String dateStr = null;
        if (this.cycleDay != null) {
            dateStr = DateTimeHelper.convertToFormat(this.calendarDate, "yyyy-MM-dd", "dd MMM (E, ") + this.cycleDay + ") " + getDuration();
        } else {
            dateStr = DateTimeHelper.convertToFormat(this.calendarDate, "yyyy-MM-dd", "dd MMM (E) ") + getDuration();
        }

        return dateStr;
    }

    /**
     * Drops the seconds from both times, so "08:30:00" and "09:15:00" give "08:30 - 09:15".
     */
    public String getDuration() {
        String startTimeStr = DateTimeHelper.convertToFormat(this.startTime, "HH:mm:ss", "HH:mm");
        String endTimeStr = DateTimeHelper.convertToFormat(this.endTime, "HH:mm:ss", "HH:mm");

        return startTimeStr + " - " + endTimeStr;
    }
}
