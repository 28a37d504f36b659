/*
 * Serializable floor record with English, Chinese and Simplified Chinese names; toString returns
 * getName, so the localized name is what shows wherever the object is turned into text.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencyFloorType implements Serializable {

    public int floorID;
    public String floorNameChi;
    public String floorNameEng;
    public String floorNameSChi;

    /**
     * Placeholder floor: ID -1, English name only, the other names left null.
     */
    public static EmergencyFloorType dummy(String name) {
        EmergencyFloorType result = new EmergencyFloorType();
        result.floorID = -1;
        result.floorNameEng = name;
        return result;
    }

    public int getFloorID() { return floorID; }

    public String getName(){
        return LanguageHelper.getLocalizedText(floorNameEng, floorNameChi, floorNameSChi);
    }

    @Override
    public String toString() {
        return getName();
    }
}
