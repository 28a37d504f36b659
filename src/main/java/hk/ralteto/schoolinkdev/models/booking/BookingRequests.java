/*
 * Serializable booking request with its resource, type, date, time and text fields. The display
 * methods format the stored date and time strings. timeTypes lists the two ways a request's time
 * can be given.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BookingRequests implements Serializable {

    /**
     * Codes for how a booking's time is chosen, by timetable period or by exact time; timeTypes
     * pairs each code with a label.
     */
    public static final int TIME_TYPE_TIMETABLE_PERIOD = 1;
    public static final int TIME_TYPE_SPECIFIC_TIME = 2;

    public int requestID;

    public int resourceTypeID;

    public int resourceID;

    public int recurringRequestID;

    public String calendarDate;

    public String startTime;

    public String endTime;

    public String destination;

    public String bookingPurpose;

    public String remarks;

    public BookingResourceTypes resourceType;

    public BookingResources resource;

    /**
     * Drops the seconds, so "14:05:00" becomes "14:05".
     */
    public String startTimeDisplay() {
        return DateTimeHelper.convertToFormat(startTime, "HH:mm:ss", "HH:mm");
    }

    public String endTimeDisplay() {
        return DateTimeHelper.convertToFormat(endTime, "HH:mm:ss", "HH:mm");
    }

    /**
     * calendarDate must not be null, since equals is called on it directly.
     */
    public String calendarDateDisplay() {
        // The sentinel string checked here is returned unchanged without parsing. Every other
        // value is reformatted from yyyy-MM-dd to day, short month and weekday.
        if (!calendarDate.equals("0000-00-00")) {
            return DateTimeHelper.convertToFormat(calendarDate, "yyyy-MM-dd", "dd MMM (E)");
        } else {
            return calendarDate;
        }
    }

    /**
     * Returns two entries in a fixed order, timetable period first, labelled from the context's
     * string resources.
     */
    public static List<NumberOption> timeTypes(Context context) {
        return Arrays.asList(
                new NumberOption(context.getString(R.string.booking_timetable_periods), TIME_TYPE_TIMETABLE_PERIOD),
                new NumberOption(context.getString(R.string.booking_specific_time), TIME_TYPE_SPECIFIC_TIME)
        );
    }
}
