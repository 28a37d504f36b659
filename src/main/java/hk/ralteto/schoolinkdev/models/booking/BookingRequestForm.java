/*
 * Serializable set of fields for a booking request, which toJson writes out as a JSON string with
 * Gson.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

public class BookingRequestForm implements Serializable {

    public boolean isRecurring;

    public int resourceTypeID;

    public int resourceID;

    public int timeType;

    public int startPeriodID;

    public int endPeriodID;

    public String calendarDate;

    public String startTime;

    public String endTime;

    public String remarks;

    public int consecutiveDays;

    public boolean isConsecutive;

    public String cycleDays;

    public String repeatEndDate;

    public String destination;

    public String bookingPurpose;

    public String weekDayTypes;

    public String repeatUntil;

    /**
     * Writes every non-transient field under its own name. Gson leaves out null fields by default,
     * so unset strings are absent from the output, while ints and booleans always appear.
     */
    public String toJson() {
        Gson gson = new Gson();
        StringWriter stringWriter = new StringWriter();

        try {
            gson.toJson(this, BookingRequestForm.class, gson.newJsonWriter(stringWriter));
        } catch (IOException e) {
            // The writer API declares a checked IOException; it is rethrown as Gson's unchecked
            // JsonIOException so toJson declares no exceptions.
            throw new JsonIOException(e);
        }

        return stringWriter.toString();
    }

}
