/*
 * Keeps the teacher leave module's display name in three languages as a row in a local
 * ActiveAndroid table. updateObject replaces whatever row is stored with values read from a JSON
 * object. teacherLeaveSettings reads a row back, and getName on it picks the name for the current
 * language.
 */
package hk.ralteto.schoolinkdev.models.TeacherLeave;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "TeacherLeaveSettings")
public class TeacherLeaveSettings extends Model implements Serializable {

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    /**
     * Returns the first row the query yields, or null when updateObject has never stored one.
     */
    public static TeacherLeaveSettings teacherLeaveSettings() {
        return new Select().from(TeacherLeaveSettings.class).executeSingle();
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(this.moduleNameEng, this.moduleNameChi, this.moduleNameSChi);
    }

    /**
     * All three keys must be present, because get returns null for a missing key and getAsString
     * then throws before anything is deleted.
     */
    public static void updateObject(JsonObject jsonObject) {
        TeacherLeaveSettings obj = new TeacherLeaveSettings();
        obj.moduleNameEng = jsonObject.get("moduleNameEng").getAsString();
        obj.moduleNameChi = jsonObject.get("moduleNameChi").getAsString();
        obj.moduleNameSChi = jsonObject.get("moduleNameSChi").getAsString();

        // The delete runs only after all three values are read, so after the call the table holds
        // only the new row.
        new Delete().from(TeacherLeaveSettings.class).execute();

        obj.save();
    }
}
