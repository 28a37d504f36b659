package hk.ralteto.schoolinkdev.helpers;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses and formats the server's date-time strings ("yyyy-MM-dd HH:mm:ss", dates "yyyy-MM-dd").
 */
public class DateTimeHelper {

    public static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Re-formats value from inPattern to outPattern, e.g. "09:15:00" from "HH:mm:ss" to "HH:mm"
     * gives "09:15". Text is written in the default locale.
     */
    public static String convertToFormat(String value, String inPattern, String outPattern) {
        return getFormattedDateTime(value, inPattern).toString(outPattern);
    }

    public static DateTime getFormattedDateTime(String value) {
        return getFormattedDateTime(value, SERVER_DATE_TIME);
    }

    public static DateTime getFormattedDateTime(String value, String pattern) {
        // Parses in the default time zone. A value that does not match the pattern throws
        // IllegalArgumentException.
        return DateTimeFormat.forPattern(pattern).parseDateTime(value);
    }

    /**
     * A server date-time shown without seconds, e.g. "2024-02-01 08:30".
     */
    public static String formattedDate(String value) {
        return convertToFormat(value, SERVER_DATE_TIME, "yyyy-MM-dd HH:mm");
    }

    /**
     * Whole days from start to end ("yyyy-MM-dd"): 2024-09-01 to 2024-09-03 gives 2.
     */
    public static int getDateDiff(String start, String end) {
        // Both strings must be ISO dates. The result is negative when end comes first, e.g.
        // 2024-09-03 to 2024-09-01 gives -2.
        return Days.daysBetween(LocalDate.parse(start), LocalDate.parse(end)).getDays();
    }

    /**
     * Day titles of the course and attendance pages, e.g. "03 Sep (Tue)".
     */
    public static DateTimeFormatter getCourseDateFormatter() {
        // Month and weekday names follow the default locale, which updateLocale sets.
        return DateTimeFormat.forPattern("dd MMM (E)");
    }
}
