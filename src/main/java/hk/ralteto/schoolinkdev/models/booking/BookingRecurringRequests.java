/*
 * Serializable recurring booking request, holding its repeat settings and end date, plus the
 * choices offered for how long a request repeats.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BookingRecurringRequests implements Serializable {

    /**
     * Values for repeatUntil; untilTypes pairs each one with a localized label.
     */
    public static final String UNTIL_TYPE_END_OF_SEMESTER = "endOfSemester";
    public static final String UNTIL_TYPE_SPECIFIC_DATE  = "specificDate";

    public int recurringRequestID;

    public String weekDayTypes;

    public String repeatUntil;

    public int dayID;

    public String endDate;

    /**
     * Returns two entries in a fixed order, end of semester first, with labels read from the given
     * context's string resources. Arrays.asList gives a list whose size cannot change.
     */
    public static List<StringOption> untilTypes(Context context) {
        return Arrays.asList(
                new StringOption(context.getString(R.string.booking_end_of_semester), UNTIL_TYPE_END_OF_SEMESTER),
                new StringOption(context.getString(R.string.booking_specific_date), UNTIL_TYPE_SPECIFIC_DATE)
        );
    }
}
