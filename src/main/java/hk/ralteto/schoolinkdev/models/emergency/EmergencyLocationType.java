/*
 * Serializable room record with a floor ID and names in three language fields; toString returns
 * the localized name from getName, so the object can be shown as text directly.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencyLocationType implements Serializable {

    public boolean isEnabled;
    public int locationID;
    public int floorID;
    public String roomNameChi;
    public String roomNameEng;
    public String roomNameSChi;

    /**
     * Placeholder room with locationID -1 and only the English name set; the Chinese names stay
     * null.
     */
    public static EmergencyLocationType dummy(String name) {
        EmergencyLocationType result = new EmergencyLocationType();
        result.locationID = -1;
        result.roomNameEng = name;
        return result;
    }

    public int getLocationID() { return locationID; }

    public String getName(){
        return LanguageHelper.getLocalizedText(roomNameEng, roomNameChi, roomNameSChi);
    }

    @Override
    public String toString() {
        return getName();
    }
}
