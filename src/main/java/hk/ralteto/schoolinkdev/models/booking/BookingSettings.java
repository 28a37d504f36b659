/*
 * Single-row ActiveAndroid table holding whether multiple booking is enabled. updateObject
 * replaces the row from JSON, and bookingSettings reads it back.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.io.Serializable;

@Table(name = "BookingSettings")
public class BookingSettings extends Model implements Serializable {

    @Column(name = "enableMultipleBooking")
    public boolean enableMultipleBooking;

    /**
     * Returns the first row, or null before updateObject has stored one.
     */
    public static BookingSettings bookingSettings() {
        return new Select().from(BookingSettings.class).executeSingle();
    }

    public static void updateObject(JsonObject jsonObject) {
        BookingSettings obj = new BookingSettings();
        // The JSON value must be numeric; 1 means enabled and any other number means disabled.
        obj.enableMultipleBooking = jsonObject.get("enableMultipleBooking").getAsInt() == 1;

        // The old row is deleted only after the value is read, so JSON that fails to parse leaves
        // the stored setting unchanged.
        new Delete().from(BookingSettings.class).execute();

        obj.save();
    }
}
