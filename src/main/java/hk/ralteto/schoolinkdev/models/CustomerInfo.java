/*
 * Stores one customer's app configuration per row of an ActiveAndroid table and answers feature
 * and setting questions from those stored columns. saveCustomerInfo is the write path: it reads a
 * server JSON object, copies the top-level and per-section values into a row found by customerID
 * (or a new one), passes the remaining setting sections to other models' updateObject methods, and
 * saves the row. The has*Module methods test the stored modules text for whole identifiers. The
 * chosen customer ID lives in SharedPreferences under "customerID", and getDefaultCustomer
 * combines that preference with a database lookup, so a row must already have been saved for it to
 * return one.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;
import android.content.SharedPreferences;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplicationSettings;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

@Table(name = "CustomerInfo")
public class CustomerInfo extends Model implements Serializable {
    /**
     * Declared unique. saveCustomerInfo first looks up an existing row by this value, so saving
     * the same customer again updates that row instead of inserting a second one.
     */
    @Column(name = "customerID", unique = true)
    public int customerID;
    @Column(name = "customerLogo")
    public String customerLogo;
    @Column(name = "appIcon")
    public String appIcon;
    /**
     * Set from the caller's parentCustomerID argument, never from the JSON. getCustomerList and
     * clearSubCustomers use it to group child rows under a parent.
     */
    @Column(name = "parentCustomerID")
    public int parentCustomerID;
    /**
     * colorTone, nameEng and appNameEng are read with getAsString() directly. A missing key makes
     * saveCustomerInfo throw before anything is saved.
     */
    @Column(name = "colorTone")
    public String colorTone;
    @Column(name = "nameEng")
    public String nameEng;
    @Column(name = "nameChi")
    public String nameChi;
    @Column(name = "nameSChi")
    public String nameSChi;
    @Column(name = "appNameEng")
    public String appNameEng;
    @Column(name = "appNameChi")
    public String appNameChi;
    @Column(name = "appNameSChi")
    public String appNameSChi;
    /**
     * Every boolean in the customerInfo block arrives as an integer and is stored as (value == 1).
     * For example, 1 gives true, while 0 or 2 give false.
     */
    @Column(name = "allowResetPassword")
    public boolean allowResetPassword;
    @Column(name = "allowForgetPassword")
    public boolean allowForgetPassword;
    /**
     * Copied as a plain string from the required forgetPasswordDeliveryChannel key. This class
     * gives it no further meaning.
     */
    @Column(name = "forgetPasswordDeliveryChannel")
    public String forgetPasswordDeliveryChannel;
    @Column(name = "replyMessageConfirm")
    public boolean replyMessageConfirm;
    @Column(name = "viewDetailsConfirm")
    public boolean viewDetailsConfirm;
    @Column(name = "allowChangePassword")
    public boolean allowChangePassword;
    @Column(name = "changePasswordOnLogin")
    public boolean changePasswordOnLogin;
    @Column(name = "showRalteToLogo")
    public boolean showRalteToLogo;
    @Column(name = "allowGuestLogin")
    public boolean allowGuestLogin;
    @Column(name = "allowGoogleLogin")
    public boolean allowGoogleLogin;
    @Column(name = "skipLoginPage")
    public boolean skipLoginPage;
    /**
     * domainName and industry are required strings in the customerInfo block. saveCustomerInfo
     * reads them with getAsString() directly.
     */
    @Column(name = "domainName")
    public String domainName;
    @Column(name = "industry")
    public String industry;
    /**
     * This holds the raw module list from the server and is checked by whole identifier in
     * checkHasModule().
     */
    @Column(name = "modules")
    public String modules;

    /**
     * Holds one of the CALENDAR_TYPE_ values. When the response has no calendarSettings, it
     * becomes CALENDAR_TYPE_UPLOAD and calendarContent becomes "".
     */
    @Column(name = "calendarType")
    public String calendarType;
    @Column(name = "calendarContent")
    public String calendarContent;

    @Column(name = "androidPopupFeature")
    public boolean androidPopupFeature;
    @Column(name = "socialSharing")
    public boolean socialSharing;
    /**
     * Compared against the LANDING_PAGE_ constants, as in isDefaultLandingPage. It is
     * LANDING_PAGE_DEFAULT (0) when customerSetting is absent.
     */
    @Column(name = "landingPageType")
    public int landingPageType;
    /**
     * Expected to hold one of the ATTENDANCE_TYPE_ constants, 0 to 6. It is ATTENDANCE_TYPE_NONE
     * when customerSetting is absent.
     */
    @Column(name = "attendanceType")
    public int attendanceType;
    /**
     * Expected to hold one of the LOGIN_PAGE_ constants. It is LOGIN_PAGE_DEFAULT when
     * customerSetting is absent.
     */
    @Column(name = "loginPageType")
    public int loginPageType;
    @Column(name = "teacherInputReason")
    public boolean teacherInputReason;
    /**
     * A colour string that defaults to "#ffffff" when customerSetting is absent. Otherwise it
     * comes from the server.
     */
    @Column(name = "loginPageColor")
    public String loginPageColor;
    /**
     * Expected to hold one of the CONTACT_MODULE_TYPE_ constants. It is USER_COMMENTS (0) when
     * customerSetting is absent.
     */
    @Column(name = "contactModuleType")
    public int contactModuleType;
    @Column(name = "appMessageListDisplay")
    public boolean appMessageListDisplay;

    /**
     * The three chat permissions come from the chatSetting section. All three are false when that
     * section is missing.
     */
    @Column(name = "allowDirectMessages")
    public boolean allowDirectMessages;
    @Column(name = "allowGroupMessages")
    public boolean allowGroupMessages;
    @Column(name = "allowCreateGroup")
    public boolean allowCreateGroup;
    /**
     * Taken from the appInfo section. It is "" when that section is absent.
     */
    @Column(name = "appBackground")
    public String appBackground;

    /**
     * Attendance-taking options from attendanceSettings. Without that section, schedule, class and
     * group are set to true, and both show-to defaults are set to false.
     */
    @Column(name = "takeBySchedule")
    public boolean takeBySchedule;
    @Column(name = "takeByClass")
    public boolean takeByClass;
    @Column(name = "takeByGroup")
    public boolean takeByGroup;
    @Column(name = "takeBySpecialDay")
    public boolean takeBySpecialDay;
    @Column(name = "showToParentsDefault")
    public boolean showToParentsDefault;
    @Column(name = "showToStudentsDefault")
    public boolean showToStudentsDefault;

    /**
     * Payment visibility flags are read from showToParents and showToStudents. Both default to
     * true when paymentSettings is missing.
     */
    @Column(name = "paymentShowToParents")
    public boolean paymentShowToParents;
    @Column(name = "paymentShowToStudents")
    public boolean paymentShowToStudents;
    @Column(name = "enableMobilePayment")
    public boolean enableMobilePayment;

    /**
     * Read from the album section's showFoldersInApp key. It is false when albumSettings is
     * absent.
     */
    @Column(name = "albumShowFoldersInApp")
    public boolean albumShowFoldersInApp;

    /**
     * Portfolio flags come from portfolioSettings. Without it, description visibility is false,
     * while activity creation and visibility to students and teachers are true.
     */
    @Column(name = "portfolioStudentDescriptionsShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsShowToStudentsInApp;
    @Column(name = "portfolioStudentDescriptionsEngShowToStudentsInApp")
    public boolean portfolioStudentDescriptionsEngShowToStudentsInApp;
    @Column(name = "portfolioCreateActivityShowToStudentsInApp")
    public boolean portfolioCreateActivityShowToStudentsInApp;
    /**
     * Read from the JSON key portfolioShowToStudentsInApp, and portfolioShowToTeachers from
     * portfolioShowToTeachersInApp. The key names differ from the field names.
     */
    @Column(name = "portfolioShowToStudents")
    public boolean portfolioShowToStudents;
    @Column(name = "portfolioShowToTeachers")
    public boolean portfolioShowToTeachers;
    @Column(name = "displayStudentLearningLogs")
    public boolean displayStudentLearningLogs;
    /**
     * Defaults to "en" when customerSetting is absent. Otherwise it is whatever string the server
     * sends.
     */
    @Column(name = "appDefaultLanguage")
    public String appDefaultLanguage;
    @Column(name = "showAboutButtonInApp")
    public boolean showAboutButtonInApp;

    @Column(name = "showAppPolicy")
    public boolean showAppPolicy;

    /**
     * Module identifiers searched for in the modules column by checkHasModule. Changing a value
     * changes which server identifier enables that module.
     */
    public static final String MODULE_ATTENDANCE = "attendance";
    public static final String MODULE_ACTIVITY = "activity";
    public static final String MODULE_CALENDAR = "calendar";
    public static final String MODULE_SCHEDULE = "schedule";
    public static final String MODULE_SEND_MESSAGE = "send-message";
    public static final String MODULE_CHAT = "chat";
    public static final String MODULE_PORTFOLIO = "portfolio";
    public static final String MODULE_PHOTO_ALBUM = "photo-album";
    public static final String MODULE_PAYMENT = "payment";
    public static final String MODULE_HOMEWORK = "homework";
    public static final String MODULE_CONTACT = "contact";
    public static final String MODULE_SETTING = "setting";
    public static final String MODULE_EMERGENCY = "emergency";
    public static final String MODULE_PAGES = "pages";

    public static final String MODULE_STAMP = "stamp";
    public static final String MODULE_PARENTING = "parenting";
    public static final String MODULE_TEACHER_LEAVE = "teacher-leave";
    public static final String MODULE_BOOKING = "booking";
    public static final String MODULE_SPE = "spe";
    public static final String MODULE_ECA = "eca";
    public static final String MODULE_LEAVE_APPLICATION = "leave-application";
    public static final String MODULE_COURSE = "course";
    public static final String MODULE_STICKER = "sticker";
    public static final String MODULE_COURSE_ACTIVITY = "course-activity";

    /**
     * Values stored in calendarType.
     */
    public static final String CALENDAR_TYPE_HTML = "html";
    public static final String CALENDAR_TYPE_UPLOAD = "upload";

    /**
     * Values expected in attendanceType, as sent by the server in customerSetting.
     */
    public static final int ATTENDANCE_TYPE_NONE = 0;
    public static final int ATTENDANCE_TYPE_TIME_ATTENDANCE = 1;
    public static final int ATTENDANCE_TYPE_CHECK_IN = 2;
    public static final int ATTENDANCE_TYPE_UPLOAD_ONLY = 3;
    public static final int ATTENDANCE_TYPE_CHECK_IN_OUT = 4;
    public static final int ATTENDANCE_TYPE_MOBILE = 5;
    public static final int ATTENDANCE_TYPE_CHECK_IN_OUT_WITH_MOBILE = 6;

    /**
     * Values expected in landingPageType.
     */
    public static final int LANDING_PAGE_DEFAULT = 0;
    public static final int LANDING_PAGE_MENU_BUILDER = 1;

    /**
     * Values expected in loginPageType.
     */
    public static final int LOGIN_PAGE_DEFAULT = 0;
    public static final int LOGIN_PAGE_PASSWORD = 1;
    public static final int LOGIN_PAGE_INFORMATION = 2;
    public static final int LOGIN_PAGE_SELECT_CUSTOMER = 3;

    /**
     * Values expected in contactModuleType.
     */
    public static final int CONTACT_MODULE_TYPE_USER_COMMENTS = 0;
    public static final int CONTACT_MODULE_TYPE_CONTACT_RECORDS = 1;

    /**
     * Builds a regex around the quoted identifier, and any character outside letters, digits, "_"
     * and "-" counts as a separator. For example, with modules "chat,send-message", "send-message"
     * is preceded by "," and followed by the end of text, so it matches. A list written as
     * ["chat","eca"] also works, because quotes and commas are separators.
     */
    private boolean checkHasModule(String module) {
        if (modules != null) {
            // Whole-identifier match: "course" is not found inside "course-activity", because a
            // match must not be part of a longer identifier. A null module list means no module is
            // enabled.
            return Pattern.compile("(?<![A-Za-z0-9_-])" + Pattern.quote(module) + "(?![A-Za-z0-9_-])").matcher(modules).find();
        }
        return false;
    }

    /**
     * Each has*Module method passes one MODULE_ constant to checkHasModule. The answer therefore
     * depends only on the last saved modules text.
     */
    public boolean hasAttendanceModule() {
        return checkHasModule(MODULE_ATTENDANCE);
    }

    public boolean hasActvityModule() {
        return checkHasModule(MODULE_ACTIVITY);
    }

    public boolean hasCalendarModule() {
        return checkHasModule(MODULE_CALENDAR);
    }

    public boolean hasScheduleModule() {
        return checkHasModule(MODULE_SCHEDULE);
    }

    public boolean hasSendMessageModule() {
        return checkHasModule(MODULE_SEND_MESSAGE);
    }

    public boolean hasChatModule() {
        return checkHasModule(MODULE_CHAT);
    }

    public boolean hasPortfolioModule() {
        return checkHasModule(MODULE_PORTFOLIO);
    }

    public boolean hasPhotoAlbumModule() {
        return checkHasModule(MODULE_PHOTO_ALBUM);
    }

    public boolean hasPaymentModule() {
        return checkHasModule(MODULE_PAYMENT);
    }

    public boolean hasHomeworkModule() {
        return checkHasModule(MODULE_HOMEWORK);
    }

    public boolean hasContactModule() {
        return checkHasModule(MODULE_CONTACT);
    }

    public boolean hasSettingModule() {
        return checkHasModule(MODULE_SETTING);
    }

    public boolean hasEmergencyModule() {
        return checkHasModule(MODULE_EMERGENCY);
    }

    public boolean hasPagesModule() {
        return checkHasModule(MODULE_PAGES);
    }

    public boolean hasStampModule() {
        return checkHasModule(MODULE_STAMP);
    }

    public boolean hasParentingModule() {
        return checkHasModule(MODULE_PARENTING);
    }

    public boolean hasTeacherLeaveModule() {
        return checkHasModule(MODULE_TEACHER_LEAVE);
    }

    public boolean hasBookingModule() {
        return checkHasModule(MODULE_BOOKING);
    }

    public boolean hasSPEModule() {
        return checkHasModule(MODULE_SPE);
    }

    public boolean hasECAModule() {
        return checkHasModule(MODULE_ECA);
    }

    public boolean hasLeaveApplicationModule() {
        return checkHasModule(MODULE_LEAVE_APPLICATION);
    }

    public boolean hasCourseModule() {
        return checkHasModule(MODULE_COURSE);
    }

    public boolean hasCourseActivityModule() {
        return checkHasModule(MODULE_COURSE_ACTIVITY);
    }

    public boolean hasStickerModule() {
        return checkHasModule(MODULE_STICKER);
    }


    /**
     * Passes the three stored language variants to LanguageHelper.getLocalizedText, which chooses
     * the text to return. toString uses this method too.
     */
    public String getName() {
        return LanguageHelper.getLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Same approach as getName, using the app-name variants.
     */
    public String getAppName() {
        return LanguageHelper.getLocalizedText(appNameEng, appNameChi, appNameSChi);
    }

    /**
     * Reads the preference written by setDefaultCustomerID. It returns 0 when nothing has been
     * stored yet.
     */
    public static int getDefaultCustomerID(Context context) {
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        return sharedPreferences.getInt("customerID", 0);
    }

    /**
     * commit() writes the ID synchronously, so the preference is already stored before the two
     * HTTP clients run loadConfig(context).
     */
    public static void setDefaultCustomerID(Context context, int customerID) {
        SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(context);
        sharedPreferences.edit().putInt("customerID", customerID).commit();
        APIHttpClient.getInstance().loadConfig(context);
        RestClient.getRestInstance().loadConfig(context);
    }

    /**
     * Looks up the row matching the stored ID first. If none matches (for example, the ID is still
     * the unset 0), it falls back to the row with the smallest id. It returns null only when the
     * table is empty.
     */
    public static CustomerInfo getDefaultCustomer(Context context) {
        CustomerInfo customerInfo = CallbackNotifier.selectFrom(CustomerInfo.class).where("customerID = ?", getDefaultCustomerID(context)).executeSingle();
        if (customerInfo != null) {
            return customerInfo;
        } else {
            return new Select().from(CustomerInfo.class).orderBy("id ASC").executeSingle();
        }
    }

    /**
     * Same query as the fallback in getDefaultCustomer, ignoring the stored preference.
     */
    public static CustomerInfo getFirstCustomer() {
        return new Select().from(CustomerInfo.class).orderBy("id ASC").executeSingle();
    }

    /**
     * Returns the parent row itself (customerID equal to the argument) together with every row
     * that names it as parent, sorted by customerID descending. For example, parent 10 with
     * children 12 and 11 gives 12, 11, 10.
     */
    public static List<CustomerInfo> getCustomerList(int parentCustomerID) {
        return CallbackNotifier.selectFrom(CustomerInfo.class).where("parentCustomerID = ? OR customerID = ?", parentCustomerID, parentCustomerID).orderBy("customerID DESC").execute();
    }

    /**
     * Deletes every row whose ActiveAndroid id is not 1, leaving at most that single row in the
     * table.
     */
    public static void clearExtraCustomers() {
        new Delete().from(CustomerInfo.class).where("id <> 1").execute();
    }

    /**
     * Removes only the rows that list customerID as their parent. The parent's own row stays
     * unless its parentCustomerID also equals that value.
     */
    public static void clearSubCustomers(int customerID) {
        new Delete().from(CustomerInfo.class).where("parentCustomerID = ?", customerID).execute();
    }

    /**
     * Returns null both when the key is missing and when its value is JSON null, so callers need
     * only a null check. Gson's getAsJsonObject throws IllegalStateException if the value is
     * present but not an object.
     */
    public static JsonObject getObject(JsonObject data, String key) {
        if (data.get(key) != null && !data.get(key).isJsonNull()) {
            return data.get(key).getAsJsonObject();
        }
        return null;
    }

    /**
     * The JSON must contain customerInfo and modules. Every other section is optional and, when
     * absent, gets the defaults set in the else branches below.
     */
    public static CustomerInfo saveCustomerInfo(JsonObject json, int parentCustomerID) throws JSONException {

        // Read without getObject, so a missing or null customerInfo fails here, before any other
        // work is done.
        JsonObject customerInfo = json.get("customerInfo").getAsJsonObject();
        JsonObject customerSettings = getObject(json, "customerSetting");
        JsonObject calendarSettings = getObject(json, "calendarSettings");
        JsonObject leaveSetting = getObject(json, "leaveSetting");
        JsonObject chatSetting = getObject(json, "chatSetting");
        JsonObject attendanceSettings = getObject(json, "attendanceSettings");
        JsonObject paymentSettings = getObject(json, "paymentSettings");
        JsonObject albumSettings = getObject(json, "albumSettings");
        JsonObject portfolioSettings = getObject(json, "portfolioSettings");
        JsonObject appInfo = getObject(json, "appInfo");
        JsonObject parentingSetting = getObject(json, "parentingSetting");
        JsonObject stampSettings = getObject(json, "stampSettings");
        JsonObject speSettings = getObject(json, "speSettings");
        JsonObject ecaSettings = getObject(json, "ecaSettings");
        JsonObject tlaSetting = getObject(json, "tlaSetting");
        JsonObject bookingSetting = getObject(json, "bookingSetting");
        JsonObject homeworkSetting = getObject(json, "homeworkSetting");
        JsonObject stickerSetting = getObject(json, "stickerSetting");
        JsonObject appSetting = getObject(json, "appSetting");

        // The modules value is stored as raw text. checkHasModule later searches it for
        // identifiers.
        String modules = json.get("modules").getAsString();
        int customerID = customerInfo.get("customerID").getAsInt();
        // Reusing an existing row keeps its ActiveAndroid id, so save() updates that row rather
        // than violating the unique customerID column.
        CustomerInfo customer = CallbackNotifier.selectFrom(CustomerInfo.class).where("customerID = ?", customerID).executeSingle();
        if (customer == null) {
            customer = new CustomerInfo();
            customer.customerID = customerInfo.get("customerID").getAsInt();
        }
        // Optional strings go through APIHelper.getStringValue, while required ones use
        // getAsString() directly and throw when absent.
        customer.customerLogo = APIHelper.getStringValue(customerInfo.get("customerLogo"));
        customer.appIcon = APIHelper.getStringValue(customerInfo.get("appIcon"));
        customer.parentCustomerID = parentCustomerID;
        customer.colorTone = customerInfo.get("colorTone").getAsString();
        customer.nameEng = customerInfo.get("nameEng").getAsString();
        customer.nameChi = APIHelper.getStringValue(customerInfo.get("nameChi"));
        customer.nameSChi = APIHelper.getStringValue(customerInfo.get("nameSChi"));
        customer.appNameEng = customerInfo.get("appNameEng").getAsString();
        customer.appNameChi = APIHelper.getStringValue(customerInfo.get("appNameChi"));
        customer.appNameSChi = APIHelper.getStringValue(customerInfo.get("appNameSChi"));
        customer.modules = modules;
        customer.allowResetPassword = (customerInfo.get("allowResetPassword").getAsInt() == 1);
        customer.allowForgetPassword = (customerInfo.get("allowForgetPassword").getAsInt() == 1);
        customer.forgetPasswordDeliveryChannel = customerInfo.get("forgetPasswordDeliveryChannel").getAsString();
        customer.replyMessageConfirm = (customerInfo.get("replyMessageConfirm").getAsInt() == 1);
        customer.viewDetailsConfirm = (customerInfo.get("viewDetailsConfirm").getAsInt() == 1);

        customer.allowChangePassword = (customerInfo.get("allowChangePassword").getAsInt() == 1);
        customer.changePasswordOnLogin = (customerInfo.get("changePasswordOnLogin").getAsInt() == 1);
        customer.showRalteToLogo = (customerInfo.get("showRalteToLogo").getAsInt() == 1);
        customer.allowGuestLogin = (customerInfo.get("allowGuestLogin").getAsInt() == 1);
        customer.allowGoogleLogin = (customerInfo.get("allowGoogleLogin").getAsInt() == 1);
        customer.skipLoginPage = (customerInfo.get("skipLoginPage").getAsInt() == 1);
        customer.domainName = customerInfo.get("domainName").getAsString();
        customer.industry = customerInfo.get("industry").getAsString();
        // Fields are filled section by section. Each present section overrides the stored values,
        // and each absent one writes the defaults in its else branch.
        if (calendarSettings != null) {
            customer.calendarType = calendarSettings.get("calendarType").getAsString();
            customer.calendarContent = APIHelper.getStringValue(calendarSettings.get("content"));
        } else {
            customer.calendarType = CustomerInfo.CALENDAR_TYPE_UPLOAD;
            customer.calendarContent = "";
        }
        if (customerSettings != null) {
            // Integer flags here use APIHelper.getIntValue and are compared with 1, the same rule
            // as the customerInfo booleans.
            customer.androidPopupFeature = APIHelper.getIntValue(customerSettings.get("androidPopupFeature")) == 1;
            customer.socialSharing = APIHelper.getIntValue(customerSettings.get("socialSharing")) == 1;
            customer.landingPageType = APIHelper.getIntValue(customerSettings.get("landingPageType"));
            customer.attendanceType = APIHelper.getIntValue(customerSettings.get("attendanceType"));
            customer.loginPageType = APIHelper.getIntValue(customerSettings.get("loginPageType"));
            customer.loginPageColor = APIHelper.getStringValue(customerSettings.get("loginPageColor"));
            customer.contactModuleType = APIHelper.getIntValue(customerSettings.get("contactModuleType"));
            customer.appMessageListDisplay = APIHelper.getIntValue(customerSettings.get("appMessageListDisplay")) == 1;
            customer.showAboutButtonInApp = APIHelper.getIntValue(customerSettings.get("showAboutButtonInApp")) == 1;
            customer.enableMobilePayment = APIHelper.getIntValue(customerSettings.get("enableMobilePayment")) == 1;
            customer.showAppPolicy = APIHelper.getIntValue(customerSettings.get("showAppPolicy")) == 1;
            customer.appDefaultLanguage = APIHelper.getStringValue(customerSettings.get("appDefaultLanguage"));
        } else {
            customer.androidPopupFeature = false;
            customer.socialSharing = false;
            customer.landingPageType = LANDING_PAGE_DEFAULT;
            customer.attendanceType = ATTENDANCE_TYPE_NONE;
            customer.loginPageType = LOGIN_PAGE_DEFAULT;
            customer.loginPageColor = "#ffffff";
            customer.contactModuleType = CONTACT_MODULE_TYPE_USER_COMMENTS;
            customer.enableMobilePayment = false;
            customer.showAppPolicy = false;
            customer.appDefaultLanguage = "en";
        }
        // Receives leaveSetting whether or not it is null. The sections further down are passed on
        // only when present.
        LeaveApplicationSettings.updateObject(leaveSetting);
        if (chatSetting != null) {
            customer.allowDirectMessages = APIHelper.getIntValue(chatSetting.get("allowDirectMessages")) == 1;
            customer.allowGroupMessages = APIHelper.getIntValue(chatSetting.get("allowGroupMessages")) == 1;
            customer.allowCreateGroup = APIHelper.getIntValue(chatSetting.get("allowCreateGroup")) == 1;
        } else {
            customer.allowDirectMessages = false;
            customer.allowGroupMessages = false;
            customer.allowCreateGroup = false;
        }
        if (appInfo != null) {
            customer.appBackground = APIHelper.getStringValue(appInfo.get("appBackground"));
        } else {
            customer.appBackground = "";
        }
        if (attendanceSettings != null) {
            customer.takeBySchedule = APIHelper.getIntValue(attendanceSettings.get("takeBySchedule")) == 1;
            customer.takeByClass = APIHelper.getIntValue(attendanceSettings.get("takeByClass")) == 1;
            customer.takeByGroup = APIHelper.getIntValue(attendanceSettings.get("takeByGroup")) == 1;
            customer.takeBySpecialDay = APIHelper.getIntValue(attendanceSettings.get("takeBySpecialDay")) == 1;

            customer.showToParentsDefault = APIHelper.getIntValue(attendanceSettings.get("showToParentsDefault")) == 1;
            customer.showToStudentsDefault = APIHelper.getIntValue(attendanceSettings.get("showToStudentsDefault")) == 1;
        } else {
            customer.takeBySchedule = true;
            customer.takeByClass = true;
            customer.takeByGroup = true;
            customer.showToParentsDefault = false;
            customer.showToStudentsDefault = false;
        }

        if (paymentSettings != null) {
            customer.paymentShowToParents = APIHelper.getIntValue(paymentSettings.get("showToParents")) == 1;
            customer.paymentShowToStudents = APIHelper.getIntValue(paymentSettings.get("showToStudents")) == 1;
        } else {
            customer.paymentShowToParents = true;

            customer.paymentShowToStudents = true;
        }

        if (albumSettings != null) {
            customer.albumShowFoldersInApp = APIHelper.getIntValue(albumSettings.get("showFoldersInApp")) == 1;
        } else {
            customer.albumShowFoldersInApp = false;
        }

        if (portfolioSettings != null) {
            customer.portfolioStudentDescriptionsShowToStudentsInApp = APIHelper.getIntValue(portfolioSettings.get("studentDescriptionsShowToStudentsInApp")) == 1;
            customer.portfolioStudentDescriptionsEngShowToStudentsInApp = APIHelper.getIntValue(portfolioSettings.get("studentDescriptionsEngShowToStudentsInApp")) == 1;
            customer.portfolioCreateActivityShowToStudentsInApp = APIHelper.getIntValue(portfolioSettings.get("createActivityShowToStudentsInApp")) == 1;
            customer.portfolioShowToStudents = APIHelper.getIntValue(portfolioSettings.get("portfolioShowToStudentsInApp")) == 1;
            customer.portfolioShowToTeachers = APIHelper.getIntValue(portfolioSettings.get("portfolioShowToTeachersInApp")) == 1;
            customer.displayStudentLearningLogs = APIHelper.getIntValue(portfolioSettings.get("displayStudentLearningLogs")) == 1;
            // Besides copying its own flags, the whole portfolio section is also handed to
            // PortfolioSettings.
            PortfolioSettings.updateObject(portfolioSettings);
        } else {
            customer.portfolioStudentDescriptionsShowToStudentsInApp = false;
            customer.portfolioStudentDescriptionsEngShowToStudentsInApp = false;
            customer.portfolioCreateActivityShowToStudentsInApp = true;
            customer.portfolioShowToStudents = true;
            customer.portfolioShowToTeachers = true;
        }


        // Each of these settings models is updated only when its section exists. Its previously
        // stored settings are left unchanged otherwise.
        if (parentingSetting != null) {
            ParentingSetting.updateObject(parentingSetting);
        }

        if (stampSettings != null) {
            StampSettings.updateObject(stampSettings);
        }

        if (speSettings != null) {
            SPESettings.updateObject(speSettings);
        }

        if (ecaSettings != null) {
            ECASettings.updateObject(ecaSettings);
        }

        if (tlaSetting != null) {
            TeacherLeaveSettings.updateObject(tlaSetting);
        }

        if (bookingSetting != null ) {
            BookingSettings.updateObject(bookingSetting);
        }

        if (homeworkSetting != null) {
            HWSetting.updateObject(homeworkSetting);
        }

        if (stickerSetting != null) {
            StickerSetting.updateObject(stickerSetting);
        }

        if (appSetting != null) {
            AppSetting.updateObject(appSetting);
        }


        // The other models' updateObject calls all run before this save, so their writes happen
        // whether or not this row ends up being saved.
        customer.save();
        return customer;

    }

    /**
     * True only for LANDING_PAGE_DEFAULT (0). Any other stored value, including ones outside the
     * defined constants, gives false.
     */
    public boolean isDefaultLandingPage() {
        return landingPageType == LANDING_PAGE_DEFAULT;
    }

    /**
     * Anything that converts this object to text shows the localized customer name from getName.
     */
    @Override
    public String toString() {
        return getName();
    }


}
