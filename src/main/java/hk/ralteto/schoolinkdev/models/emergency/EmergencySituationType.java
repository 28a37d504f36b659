/*
 * Serializable emergency situation record with an ID, an enabled flag and names in three language
 * fields; toString returns getName's localized text, so the object reads as its name wherever it
 * is printed.
 */
package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class EmergencySituationType implements Serializable {

    public boolean isEnabled;
    public int situationID;
    public String situationNameChi;
    public String situationNameEng;
    public String situationNameSChi;

    /**
     * Placeholder with situationID -1; only the English name is set and the other names stay null.
     */
    public static EmergencySituationType dummy(String name) {
        EmergencySituationType result = new EmergencySituationType();
        result.situationID = -1;
        result.situationNameEng = name;
        return result;
    }

    public String getName(){
        return LanguageHelper.getLocalizedText(situationNameEng, situationNameChi, situationNameSChi);
    }

    public int getSituationID() { return situationID; }

    @Override
    public String toString() {
        return getName();
    }
}
