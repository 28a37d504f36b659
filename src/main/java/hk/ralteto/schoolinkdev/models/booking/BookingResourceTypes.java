/*
 * Serializable description of a kind of bookable resource: names in three languages, a category,
 * schedule and repeat modes, and flags for optional form fields.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class BookingResourceTypes implements Serializable {

    /**
     * Values of resourceCategory.
     */
    public static final String CATEGORY_VENUE  = "venue";
    public static final String CATEGORY_GENERAL = "general";

    /**
     * Values of scheduleType: by time, by period, or both.
     */
    public static final String SCHEDULE_BY_TIME  = "byTime";
    public static final String SCHEDULE_BY_PERIOD  = "byPeriod";
    public static final String SCHEDULE_BOTH  = "both";

    /**
     * Values of repeatMode, from a single date to recurring, cycle-day or consecutive bookings.
     */
    public static final String REPEAT_SINGLE = "singleDate";
    public static final String REPEAT_RECURRING  = "recurring";
    public static final String REPEAT_CYCLE_DAY  = "cycleDay";
    public static final String REPEAT_CONSECUTIVE  = "consecutive";

    public int resourceTypeID;

    public String resourceTypeName;

    public String resourceTypeNameChi;

    public String resourceTypeNameSChi;

    public String resourceCategory;

    /**
     * Integer flag. hasDestinationField treats only 1 as set, so 0 or any other value means off.
     */
    public int destinationField;

    public int remarksField;

    public String remarks;

    public String scheduleType;

    public String repeatMode;

    /**
     * Placeholder with resourceTypeID -1 and only an English name. Its Chinese names stay null
     * when getName passes them to LanguageHelper.
     */
    public static BookingResourceTypes dummy(String resourceTypeName) {
        BookingResourceTypes dummyObj = new BookingResourceTypes();
        dummyObj.resourceTypeID = -1;
        dummyObj.resourceTypeName = resourceTypeName;

        return dummyObj;
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(this.resourceTypeName, this.resourceTypeNameChi, this.resourceTypeNameSChi);
    }

    public boolean hasDestinationField() {
        return destinationField == 1;
    }

    /**
     * Returns the localized name rather than Object's default class-and-hash text.
     */
    @Override
    public String toString() {
        return getName();
    }
}
