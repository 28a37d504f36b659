/*
 * Stores one parenting-module settings row per customer in the ParentingSetting table through
 * ActiveAndroid. updateObject builds a row from a JSON object and replaces any stored row with the
 * same customerID. findByCustomer reads that row back, and getName passes the three module-name
 * columns to LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.parenting;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "ParentingSetting")
public class ParentingSetting extends Model implements Serializable {
    @Column(name = "customerID")
    public int customerID;
    @Column(name = "showToParents")
    public boolean showToParents;
    @Column(name = "moduleNameEng")
    public String moduleNameEng;
    @Column(name = "moduleNameTChi")
    public String moduleNameTChi;
    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;
    @Column(name = "parentInputPeriod")
    public String parentInputPeriod;
    @Column(name = "menuIcon")
    public String menuIcon;

    /**
     * Reads the row whose customerID matches, using executeSingle. Each updateObject call deletes
     * every row for its customer before saving one, so it leaves one row for that customer.
     */
    public static ParentingSetting findByCustomer(int customerID) {
        return CallbackNotifier.selectFrom(ParentingSetting.class).where("customerID = ?", customerID).executeSingle();
    }

    public static void updateObject(JsonObject object) {
        ParentingSetting settings = new ParentingSetting();
        // customerID, showToParents, moduleNameEng and parentInputPeriod are read with plain Gson
        // getters. If one of these keys is absent, get returns null and the call throws, so
        // nothing is deleted or saved.
        settings.customerID = object.get("customerID").getAsInt();
        // Only the integer 1 maps to true; 0, 2 or any other value gives false.
        settings.showToParents = object.get("showToParents").getAsInt() == 1;
        settings.moduleNameEng = object.get("moduleNameEng").getAsString();
        settings.moduleNameTChi = APIHelper.getStringValue(object.get("moduleNameTChi"));
        settings.moduleNameSChi = APIHelper.getStringValue(object.get("moduleNameSChi"));
        settings.parentInputPeriod = object.get("parentInputPeriod").getAsString();
        settings.menuIcon = APIHelper.getStringValue(object.get("menuIcon"));

        // Delete old settings
        new Delete().from(ParentingSetting.class).where("customerID = ?", settings.customerID).execute();
        // Save new settings
        settings.save();
    }

    public String getName() {
        return LanguageHelper.getLocalizedText(moduleNameEng, moduleNameTChi, moduleNameSChi);
    }
}
