/*
 * Holds the customer's app appearance settings in a single row: colors, title bar, background,
 * message tabs, menu layout and watermark options. updateObject loads that row through
 * defaultSetting, or creates it when the table is empty, copies the values from the server JSON
 * onto it and saves. Repeated calls therefore overwrite one row instead of adding rows.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name = "AppSetting")
public class AppSetting extends Model {
    /**
     * Codes for appMenuType, which updateObject reads from the JSON key of the same name.
     */
    public static final int APP_MENU_TYPE_DEFAULT = 0;
    public static final int APP_MENU_TYPE_CUSTOMISED = 1;
    public static final String WATERMARK_HOME = "home";
    public static final String WATERMARK_MESSAGE_LIST = "message_list";
    public static final String WATERMARK_MESSAGE_DETAIL = "message_detail";
    public static final String WATERMARK_CHAT_LIST = "chat_list";
    public static final String WATERMARK_CHAT_MESSAGE = "chat_message";
    public static final String TITLE_BAR_TYPE_TEXT = "text";
    public static final String TITLE_BAR_TYPE_IMAGE = "image";
    /**
     * Overwritten on every update, so it holds the customerID from the last JSON received.
     */
    @Column(name = "customerID")
    public int customerID;
    @Column(name = "colorTone")
    public String colorTone;
    /**
     * Filled from the JSON key textColor, not from a key named titleBarTextColor.
     */
    @Column(name = "titleBarTextColor")
    public String titleBarTextColor;
    @Column(name = "arrowColor")
    public String arrowColor;
    @Column(name = "buttonColor")
    public String buttonColor;
    @Column(name = "buttonTextColor")
    public String buttonTextColor;
    /**
     * Stored as sent; updateObject does not check it against the TITLE_BAR_TYPE_ constants.
     */
    @Column(name = "titleBarType")
    public String titleBarType;
    @Column(name = "titleBarImageFile")
    public String titleBarImageFile;
    /**
     * True only when the server sends 1; appBackgroundFile is stored either way.
     */
    @Column(name = "customAppBackground")
    public boolean customAppBackground;
    @Column(name = "appBackgroundFile")
    public String appBackgroundFile;
    @Column(name = "messageTabBgColor")
    public String messageTabBgColor;
    @Column(name = "messageTabSelectedTextColor")
    public String messageTabSelectedTextColor;
    @Column(name = "messageTabSelectedUnderlineColor")
    public String messageTabSelectedUnderlineColor;
    @Column(name = "messageTabUnselectedTextColor")
    public String messageTabUnselectedTextColor;
    @Column(name = "messageTabUnselectedUnderlineColor")
    public String messageTabUnselectedUnderlineColor;
    @Column(name = "informationImageFile")
    public String informationImageFile;
    @Column(name = "appMenuType")
    public int appMenuType;
    @Column(name = "appMenuTextColor")
    public String appMenuTextColor;
    /**
     * The three menu spacing values are read with APIHelper.optFloat, unlike the int and string
     * fields.
     */
    @Column(name = "appMenuTopPadding")
    public float appMenuTopPadding;
    @Column(name = "appMenuItemSpacing")
    public float appMenuItemSpacing;
    @Column(name = "appMenuImagePadding")
    public float appMenuImagePadding;
    @Column(name = "appMenuItemBackgroundColor")
    public String appMenuItemBackgroundColor;
    /**
     * Set only from a value of 1 in the JSON; any other value stores false.
     */
    @Column(name = "appMenuShowText")
    public boolean appMenuShowText;
    @Column(name = "showWatermarkInApp")
    public boolean showWatermarkInApp;
    /**
     * Stored as sent; updateObject does not check it against the WATERMARK_ constants.
     */
    @Column(name = "watermarkLocation")
    public String watermarkLocation;

    public static AppSetting defaultSetting() {
        // Has no where clause or ordering, so it returns whichever row the query gives first, or
        // null when the table is empty. updateObject relies on this to reuse the one row.
        return new Select().from(AppSetting.class).executeSingle();
    }

    public static void updateObject(JsonObject jsonObject) {
        AppSetting appSetting = AppSetting.defaultSetting();
        if (appSetting == null) {
            appSetting = new AppSetting();
        }
        // customerID and colorTone are read directly, so a missing or null value throws before
        // save and no row is written; all other fields go through APIHelper.
        appSetting.customerID = jsonObject.get("customerID").getAsInt();
        appSetting.colorTone = jsonObject.get("colorTone").getAsString();
        appSetting.titleBarTextColor = APIHelper.getStringValue(jsonObject.get("textColor"));
        appSetting.arrowColor = APIHelper.getStringValue(jsonObject.get("arrowColor"));
        appSetting.buttonColor = APIHelper.getStringValue(jsonObject.get("buttonColor"));
        appSetting.buttonTextColor = APIHelper.getStringValue(jsonObject.get("buttonTextColor"));
        appSetting.titleBarType = APIHelper.getStringValue(jsonObject.get("titleBarType"));
        appSetting.titleBarImageFile = APIHelper.getStringValue(jsonObject.get("titleBarImageFile"));
        // Flags arrive as integers and only 1 maps to true: 0, 2 or any other value gives false.
        appSetting.customAppBackground = APIHelper.getIntValue(jsonObject.get("customAppBackground")) == 1;
        appSetting.appBackgroundFile = APIHelper.getStringValue(jsonObject.get("appBackgroundFile"));
        appSetting.messageTabBgColor = APIHelper.getStringValue(jsonObject.get("messageTabBgColor"));
        appSetting.messageTabSelectedTextColor = APIHelper.getStringValue(jsonObject.get("messageTabSelectedTextColor"));
        appSetting.messageTabSelectedUnderlineColor = APIHelper.getStringValue(jsonObject.get("messageTabSelectedUnderlineColor"));
        appSetting.messageTabUnselectedTextColor = APIHelper.getStringValue(jsonObject.get("messageTabUnselectedTextColor"));
        appSetting.messageTabUnselectedUnderlineColor = APIHelper.getStringValue(jsonObject.get("messageTabUnselectedUnderlineColor"));
        appSetting.informationImageFile = APIHelper.getStringValue(jsonObject.get("informationImageFile"));
        appSetting.appMenuType = APIHelper.getIntValue(jsonObject.get("appMenuType"));
        appSetting.appMenuTextColor = APIHelper.getStringValue(jsonObject.get("appMenuTextColor"));
        appSetting.appMenuTopPadding = APIHelper.optFloat(jsonObject.get("appMenuTopPadding"));
        appSetting.appMenuItemSpacing = APIHelper.optFloat(jsonObject.get("appMenuItemSpacing"));
        appSetting.appMenuImagePadding = APIHelper.optFloat(jsonObject.get("appMenuImagePadding"));
        appSetting.appMenuItemBackgroundColor = APIHelper.getStringValue(jsonObject.get("appMenuItemBackgroundColor"));
        appSetting.appMenuShowText = APIHelper.getIntValue(jsonObject.get("appMenuShowText")) == 1;
        appSetting.showWatermarkInApp = APIHelper.getIntValue(jsonObject.get("showWatermarkInApp")) == 1;
        appSetting.watermarkLocation = APIHelper.getStringValue(jsonObject.get("watermarkLocation"));
        // The database row is written only by this save, after all fields are set.
        appSetting.save();
    }
}
