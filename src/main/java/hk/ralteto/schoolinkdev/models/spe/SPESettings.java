/*
 * Keeps a single local row of module names in English, Chinese and Simplified Chinese.
 * updateObject replaces the whole table from an API JSON object, speSettings reads that row back,
 * and getName passes the three names to LanguageHelper.getLocalizedText.
 */
package hk.ralteto.schoolinkdev.models.spe;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "SPESettings")
public class SPESettings extends Model implements Serializable{

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public static SPESettings speSettings() {
        return new Select().from(SPESettings.class).executeSingle();
    }


    // API
    public static void updateObject(JsonObject json) {
        SPESettings object = new SPESettings();
        object.moduleNameEng = json.get("moduleNameEng").getAsString();
        object.moduleNameChi = json.get("moduleNameChi").getAsString();
        object.moduleNameSChi = json.get("moduleNameSChi").getAsString();
        // All rows are deleted, not just a matching one, so the table holds at most the row saved
        // next. The three reads above run first, so a missing or null key throws before anything
        // is deleted.
        new Delete().from(SPESettings.class).execute();

        object.save();
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
