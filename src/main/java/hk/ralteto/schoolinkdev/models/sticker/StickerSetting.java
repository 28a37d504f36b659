/*
 * Holds one row of module names per customer. updateObject replaces that customer's row from an
 * API JSON object, findByCustomer reads it back, and getMenuName passes the three language
 * variants to LanguageHelper.getLocalizedText.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StickerSetting")
public class StickerSetting extends Model implements Serializable {

    @Column(name = "customerID")
    public int customerID;

    @Column(name = "moduleName")
    public String moduleName;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public static StickerSetting findByCustomer(int customerID) {
        return CallbackNotifier.selectFrom(StickerSetting.class).where("customerID = ?", customerID).executeSingle();
    }

    // API
    public static void updateObject(JsonObject json) {
        StickerSetting object = new StickerSetting();

        object.customerID = json.get("customerID").getAsInt();
        // customerID and moduleName are read directly, so a missing key throws before any delete
        // runs; the Chinese names go through APIHelper.getNullableString.
        object.moduleName = json.get("moduleName").getAsString();
        object.moduleNameChi = APIHelper.getNullableString(json.get("moduleNameChi"));
        object.moduleNameSChi = APIHelper.getNullableString(json.get("moduleNameSChi"));

        // Only rows with this customerID are removed, so each customer keeps at most the row saved
        // next.
        new Delete().from(StickerSetting.class).where("customerID = ?", object.customerID).execute();

        object.save();
    }

    public String getMenuName() {
        return LanguageHelper.getLocalizedText(moduleName, moduleNameChi, moduleNameSChi);
    }
}
