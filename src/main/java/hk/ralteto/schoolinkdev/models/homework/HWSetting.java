/*
 * Keeps homework module settings as a single ActiveAndroid row: updateObject swaps in a row built
 * from JSON, hwSetting reads it back, getName localizes the module name and openToUserType checks
 * a user type against the stored list.
 */
package hk.ralteto.schoolinkdev.models.homework;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@Table(name = "HWSetting")
public class HWSetting extends Model implements Serializable {

    /* values */
    @Column(name = "moduleName")
    public String moduleName;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    @Column(name = "openToUserTypes")
    public String openToUserTypes;


    public static HWSetting hwSetting() {
        return new Select().from(HWSetting.class).executeSingle();
    }

    /**
     * All four keys must be present as strings; otherwise getAsString fails before the old row is
     * deleted, leaving it in place.
     */
    public static void updateObject(JsonObject object){

        HWSetting setting = new HWSetting();
        setting.moduleName = object.get("moduleName").getAsString();
        setting.moduleNameChi = object.get("moduleNameChi").getAsString();
        setting.moduleNameSChi = object.get("moduleNameSChi").getAsString();
        setting.openToUserTypes = object.get("openToUserTypes").getAsString();

        new Delete().from(HWSetting.class).execute();
        setting.save();

    }

    public String getName(){
        return LanguageHelper.getLocalizedText(moduleName, moduleNameChi, moduleNameSChi);
    }

    /**
     * openToUserTypes is split on commas and matched as exact strings: "1,3" lets types 1 and 3 in
     * but not 2, and an entry written " 3" with a space would not match 3.
     */
    public boolean openToUserType(int userType){

        List<String> types = Arrays.asList(this.openToUserTypes.split(","));

        return types.contains(Integer.toString(userType));

    }
}
