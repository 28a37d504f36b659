/*
 * Holds the leave-application form settings as one ActiveAndroid row. updateObject deletes
 * whatever is stored and saves a fresh row, either read from JSON through APIHelper or filled with
 * built-in defaults when the object is null. defaultSetting returns that row, and formatApproval
 * uses it to put the localized approval label into a caller's format string, so updateObject has
 * to run before either is used.
 */
package hk.ralteto.schoolinkdev.models.leave;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

@com.activeandroid.annotation.Table(name = "LeaveApplicationSettings")
public class LeaveApplicationSettings extends Model {

    /**
     * Codes stored in leaveApplicationType; a null JSON object yields LEAVE_TYPE_DEFAULT.
     */
    public static final int LEAVE_TYPE_DEFAULT = 0;
    public static final int LEAVE_TYPE_DEFAULT_NO_OPTION = 1;
    public static final int LEAVE_TYPE_SINGLE_DATETIME = 2;
    public static final int LEAVE_TYPE_SINGLE_DATETIME_NO_OPTION = 3;

    /**
     * Codes stored in leaveTimeType; TIME_TYPE_DEFAULT is what a null JSON object yields.
     */
    public static final int TIME_TYPE_DEFAULT = 0;
    public static final int TIME_TYPE_TIME_PICKER = 1;
    public static final int TIME_TYPE_OPTIONS = 2;

    @Column(name = "leaveApplicationType")
    public int leaveApplicationType;

    @Column(name = "leaveTimeType")
    public int leaveTimeType;

    @Column(name = "leaveTimeOptions")
    public String leaveTimeOptions;

    @Column(name = "leaveShowTerms")
    public boolean leaveShowTerms;

    @Column(name = "leaveTermsText")
    public String leaveTermsText;

    @Column(name = "minimumLeaveDays")
    public int minimumLeaveDays;

    @Column(name = "maximumLeaveDays")
    public int maximumLeaveDays;

    @Column(name = "approveLabelEng")
    public String approveLabelEng;

    @Column(name = "approveLabelChi")
    public String approveLabelChi;

    @Column(name = "approveLabelSChi")
    public String approveLabelSChi;


    public static LeaveApplicationSettings defaultSetting() {
        return new Select().from(LeaveApplicationSettings.class).executeSingle();
    }

    /**
     * format needs one %s slot for the label; with the defaults and the English label chosen,
     * "Status: %s" gives "Status: Approved". With no row stored, item is null and the field access
     * throws.
     */
    public static String formatApproval(String format) {
        LeaveApplicationSettings item = defaultSetting();
        return String.format(format, LanguageHelper.getLocalizedText(item.approveLabelEng, item.approveLabelChi, item.approveLabelSChi));
    }

    public static void updateObject(JsonObject object){
        // Clearing first keeps the table at one row, which is the row defaultSetting reads back.
        new Delete().from(LeaveApplicationSettings.class).execute();

        LeaveApplicationSettings item = new LeaveApplicationSettings();

        if (object != null) {
            item.leaveApplicationType = APIHelper.getIntValue(object.get("leaveApplicationType"));
            item.leaveTimeType = APIHelper.getIntValue(object.get("leaveTimeType"));
            item.leaveTimeOptions = APIHelper.getStringValue(object.get("leaveTimeOptions"));
            // The JSON keys showTerms and termsText differ from the column names; only the integer
            // 1 turns terms on.
            item.leaveShowTerms = APIHelper.getIntValue(object.get("showTerms")) == 1;
            item.leaveTermsText = APIHelper.getStringValue(object.get("termsText"));
            item.minimumLeaveDays = APIHelper.getIntValue(object.get("minimumLeaveDays"));
            item.maximumLeaveDays = APIHelper.getIntValue(object.get("maximumLeaveDays"));
            item.approveLabelEng = APIHelper.getStringValue(object.get("approveLabelEng"));
            item.approveLabelChi = APIHelper.getStringValue(object.get("approveLabelChi"));
            item.approveLabelSChi = APIHelper.getStringValue(object.get("approveLabelSChi"));
        } else {
            item.leaveApplicationType = LEAVE_TYPE_DEFAULT;
            item.leaveTimeType = TIME_TYPE_DEFAULT;
            item.leaveTimeOptions = "";
            item.leaveShowTerms = false;
            item.leaveTermsText = "";
            item.minimumLeaveDays = 0;
            item.maximumLeaveDays = 0;
            item.approveLabelEng = "Approved";
            item.approveLabelChi = "已批准";
            item.approveLabelSChi = "已批准";
        }

        item.save();

    }

}
