/*
 * Caches one set of localized module names as an ActiveAndroid table row: updateObject replaces
 * the table's contents with a row built from JSON, ecaSettings reads the first row back (null
 * while the table is empty), and getName passes the three names to LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.eca;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "ECASettings")
public class ECASettings extends Model implements Serializable {

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public static ECASettings ecaSettings() {
        return new Select().from(ECASettings.class).executeSingle();
    }

    /**
     * Each of the three keys must hold a string; a missing key throws before the delete runs, so
     * the stored row stays unchanged.
     */
    public static void updateObject(JsonObject object){
        ECASettings ecaSettings = new ECASettings();
        ecaSettings.moduleNameEng = object.get("moduleNameEng").getAsString();
        ecaSettings.moduleNameChi = object.get("moduleNameChi").getAsString();
        ecaSettings.moduleNameSChi = object.get("moduleNameSChi").getAsString();

        new Delete().from(ECASettings.class).execute();
        ecaSettings.save();
    }

    public String getName(){
        return LanguageHelper.getLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
