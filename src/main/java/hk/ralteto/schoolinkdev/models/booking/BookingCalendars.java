/*
 * Serializable pair of a calendar ID and its date string.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

public class BookingCalendars implements Serializable {

    public int calendarID;

    public String calendarDate;
}
