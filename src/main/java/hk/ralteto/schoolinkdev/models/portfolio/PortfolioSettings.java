/*
 * Stores one portfolio settings row per customer in the PortfolioSettings table through
 * ActiveAndroid. updateObject maps a JSON object onto a new row and replaces any stored row for
 * that customerID. findByCustomer reads the row back, and getMenuName passes the three menu-name
 * columns to LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "PortfolioSettings")
public class PortfolioSettings extends Model implements Serializable {
    @Column(name = "customerID")
    public int customerID;
    @Column(name = "mainMenuNameEng")
    public String mainMenuNameEng;
    @Column(name = "mainMenuNameChi")
    public String mainMenuNameChi;
    @Column(name = "mainMenuNameSChi")
    public String mainMenuNameSChi;
    @Column(name = "serviceHourStatsShowToStudentsInApp")
    public boolean serviceHourStatsShowToStudentsInApp;

    public static PortfolioSettings findByCustomer(int customerID) {
        return CallbackNotifier.selectFrom(PortfolioSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    public static void updateObject(JsonObject object) {
        PortfolioSettings settings = new PortfolioSettings();
        settings.customerID = object.get("customerID").getAsInt();
        // The JSON keys are appMenuName, while the columns are mainMenuName. Renaming either side
        // must keep this mapping.
        settings.mainMenuNameEng = APIHelper.getStringValue(object.get("appMenuNameEng"));
        settings.mainMenuNameChi = APIHelper.getStringValue(object.get("appMenuNameChi"));
        settings.mainMenuNameSChi = APIHelper.getStringValue(object.get("appMenuNameSChi"));
        // Only the integer 1 maps to true. This key and customerID are read with plain Gson
        // getters, so if either is absent, get returns null and the call throws before the delete
        // runs.
        settings.serviceHourStatsShowToStudentsInApp = object.get("serviceHourStatsShowToStudentsInApp").getAsInt() == 1;

        // Delete old settings
        new Delete().from(PortfolioSettings.class).where("customerID = ?", settings.customerID).execute();
        // Save new settings
        settings.save();
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedText(mainMenuNameEng, mainMenuNameChi, mainMenuNameSChi);
    }
}
