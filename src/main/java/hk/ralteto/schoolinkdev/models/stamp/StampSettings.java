/*
 * Stores one row of menu and stamp names per customer; updateObject writes it from API JSON and
 * findByCustomer reads it back. The getters pass the English, Chinese and Simplified Chinese
 * variants to LanguageHelper.getLocalizedText. getMenuItemName fills stamp placeholders in a menu
 * label with the localized singular or plural stamp name.
 */
package hk.ralteto.schoolinkdev.models.stamp;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StampSettings")
public class StampSettings extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID;
    @Column(name = "mainMenuNameEng")
    public String mainMenuNameEng;
    @Column(name = "mainMenuNameChi")
    public String mainMenuNameChi;
    @Column(name = "mainMenuNameSChi")
    public String mainMenuNameSChi;
    @Column(name = "stampNameEng")
    public String stampNameEng;
    @Column(name = "stampNameEngPlural")
    public String stampNameEngPlural;
    @Column(name = "stampNameChi")
    public String stampNameChi;
    @Column(name = "stampNameSChi")
    public String stampNameSChi;

    public static StampSettings findByCustomer(int customerID) {
        return CallbackNotifier.selectFrom(StampSettings.class).where("customerID = ?", customerID).executeSingle();
    }

    // API
    public static void updateObject(JsonObject json) {
        StampSettings object = new StampSettings();
        object.customerID = json.get("customerID").getAsInt();
        // Only customerID and mainMenuNameEng are read directly, so they must be present; the
        // other names go through APIHelper.getNullableString.
        object.mainMenuNameEng = json.get("mainMenuNameEng").getAsString();
        object.mainMenuNameChi = APIHelper.getNullableString(json.get("mainMenuNameChi"));
        object.mainMenuNameSChi = APIHelper.getNullableString(json.get("mainMenuNameSChi"));
        object.stampNameEng = APIHelper.getNullableString(json.get("stampNameEng"));
        object.stampNameEngPlural = APIHelper.getNullableString(json.get("stampNameEngPlural"));
        object.stampNameChi = APIHelper.getNullableString(json.get("stampNameChi"));
        object.stampNameSChi = APIHelper.getNullableString(json.get("stampNameSChi"));
        // Deleting rows for this customerID before saving keeps one row per customer and leaves
        // other customers' rows alone.
        new Delete().from(StampSettings.class).where("customerID = ?", object.customerID).execute();

        object.save();
    }

    /**
     * The two tokens do not overlap, since "{{stamp}}" needs "}}" right after "stamp". So "My
     * {{stamps}}" becomes "My " plus getStampName(true), while "Add {{stamp}}" uses
     * getStampName(false).
     */
    public String getMenuItemName(String name) {
        return name.replace("{{stamp}}", getStampName(false)).replace("{{stamps}}", getStampName(true));
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedText(mainMenuNameEng, mainMenuNameChi, mainMenuNameSChi);
    }

    /**
     * Only English has a separate plural field; the Chinese and Simplified Chinese names are the
     * same for singular and plural.
     */
    public String getStampName(boolean isPlural) {
        return LanguageHelper.getLocalizedText(isPlural ? stampNameEngPlural : stampNameEng, stampNameChi, stampNameSChi);
    }
}
