/*
 * Serializable bookable resource with names in three languages, booking limits and remarks;
 * toString gives the localized name.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class BookingResources implements Serializable {

    public int resourceID;

    public String resourceName;

    public String resourceNameChi;

    public String resourceNameSChi;

    public int daysBeforeBooking;

    public int maxBookingDays;

    public String remarks;

    /**
     * Placeholder with resourceID -1 and only an English name; its limits stay 0.
     */
    public static BookingResources dummy(String resourceName) {
        BookingResources dummyObj = new BookingResources();
        dummyObj.resourceID = -1;
        dummyObj.resourceName = resourceName;

        return dummyObj;
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(this.resourceName, this.resourceNameChi, this.resourceNameSChi);
    }

    /**
     * Adds daysBeforeBooking to the current date and keeps the time of day. For example, 3 gives
     * the same time three days from now, 0 gives now, and a negative value gives a past time.
     */
    public Date getFirstBookableDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, daysBeforeBooking);

        return c.getTime();
    }

    @Override
    public String toString() {
        return getName();
    }
}
