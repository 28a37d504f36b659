/*
 * Serializable timetable period with ID, name and time range; toString shows the name followed by
 * the range.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

public class BookingPeriods implements Serializable {

    public int periodID;

    public String periodName;

    public String startTime;

    public String endTime;

    /**
     * Placeholder with periodID -1 and only a name. Its times stay null, so toString gives "name
     * (null - null)".
     */
    public static BookingPeriods dummy(String periodName) {
        BookingPeriods dummyObj = new BookingPeriods();
        dummyObj.periodID = -1;
        dummyObj.periodName = periodName;

        return dummyObj;
    }

    @Override
    public String toString() {
        return this.periodName + " (" + this.startTime + " - " + this.endTime + ")";
    }
}
