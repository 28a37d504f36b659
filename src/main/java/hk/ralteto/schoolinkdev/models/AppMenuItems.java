/*
 * Stores the home-menu entries the server sends and decides which of them a given user sees.
 * handleJsonArray makes the local MenuItems table mirror a server array inside one transaction:
 * stored rows whose itemID is absent are deleted, and the rest are updated or inserted.
 * getAllMenuItems(CustomerInfo, AppUser) then reads every row by ascending sortOrder and keeps
 * each one only if the rule for its menuType passes. Those rules check permissions on the user and
 * on its related users, plus customer-level display flags. For TYPE_API entries, getApiParamString
 * and getApiUrl turn apiEndPoint and apiParams into a request URL carrying the access token.
 */
package hk.ralteto.schoolinkdev.models;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "MenuItems")
public class AppMenuItems extends Model implements Serializable {
    /**
     * Codes stored in menuType. In getAllMenuItems each code has its own visibility rule except
     * TYPE_PHOTO_ALBUM and TYPE_CALENDAR, which, like any code not listed here, are always kept.
     */
    public static final int TYPE_MESSAGE_TYPE = 0;
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_PHOTO_ALBUM = 2;
    public static final int TYPE_LEAVE_APPLICATION = 3;
    public static final int TYPE_LEAVE_RECORDS = 4;
    public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_CHAT = 6;
    public static final int TYPE_CONTACT = 7;
    public static final int TYPE_SPE = 8;
    public static final int TYPE_BOOKING = 9;
    public static final int TYPE_PORTFOLIO = 10;
    public static final int TYPE_SCHEDULE = 11;
    public static final int TYPE_EMERGENCY = 12;
    public static final int TYPE_ACTIVITY = 13;
    public static final int TYPE_ACCOUNT_BALANCE = 14;
    public static final int TYPE_STAMP = 15;
    public static final int TYPE_PARENTING = 16;
    public static final int TYPE_ECA = 17;
    public static final int TYPE_ATTENDANCE = 18;
    /**
     * Entries of this type are matched against appUserFilter and the user's typeID instead of a
     * permission method.
     */
    public static final int TYPE_API = 100;
    /**
     * Server-side id used to match rows during sync, separate from the row id ActiveAndroid keeps;
     * the unique constraint allows one row per itemID.
     */
    @Column(name = "itemID", unique = true)
    public int itemID;
    @Column(name = "menuTitleEng")
    public String menuTitleEng;
    @Column(name = "menuTitleChi")
    public String menuTitleChi;
    @Column(name = "menuTitleSChi")
    public String menuTitleSChi;
    @Column(name = "menuType")
    public int menuType;
    /**
     * Its meaning depends on menuType: in getAllMenuItems it is a message type id for
     * TYPE_MESSAGE_TYPE and a page id for TYPE_PAGE.
     */
    @Column(name = "menuReferenceID")
    public int menuReferenceID;
    @Column(name = "menuBackgroundColor")
    public String menuBackgroundColor;
    @Column(name = "menuIcon")
    public String menuIcon;
    @Column(name = "apiEndPoint")
    public String apiEndPoint;
    @Column(name = "apiParams")
    public String apiParams;
    /**
     * Every query in this class returns rows in ascending sortOrder.
     */
    @Column(name = "sortOrder")
    public int sortOrder;
    /**
     * Not written by handleJsonArray, so an updated row keeps its stored count and a new row
     * starts at 0.
     */
    @Column(name = "notificationCount")
    public int notificationCount;
    /**
     * Passed to the AppUserTypes lookups, and only for TYPE_API entries.
     */
    @Column(name = "appUserFilter")
    public String appUserFilter;

    /**
     * Gets the menu items visible to the given user.
     */
    public static List<AppMenuItems> getAllMenuItems(CustomerInfo customerInfo, AppUser appUser) {
        List<AppMenuItems> appMenuItems = new ArrayList<>();
        // Each menuType goes down exactly one branch of the chain below, so an entry is added at
        // most once.
        for (AppMenuItems menuItems : new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute()) {
            if (TYPE_LEAVE_RECORDS == menuItems.menuType) {
                if (appUser.canViewLeaveRecords()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_LEAVE_APPLICATION == menuItems.menuType) {
                if (appUser.canApplyLeave()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_CHAT == menuItems.menuType) {
                if (appUser.canChatMessage()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_MESSAGE_TYPE == menuItems.menuType) {
                // Message type entries are kept by a substring test: a comma-delimited form of
                // menuReferenceID is searched for inside the string built from the user type's
                // messageTypes.
                String userMessageTypes = CallbackNotifier.appendToString(CallbackNotifier.newStringBuilder(","), appUser.getUserType().messageTypes, ",");
                if (userMessageTypes.contains(CallbackNotifier.newStringBuilder(",").append(menuItems.menuReferenceID).append(",").toString())) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_CONTACT == menuItems.menuType) {
                // contactModuleType 1 needs either create or view rights on contact records, 0
                // shows the entry to everyone, and any other value hides it.
                if (customerInfo.contactModuleType == 1) {
                    if (appUser.canCreateContactRecord()) {
                        appMenuItems.add(menuItems);
                    } else if (appUser.canViewContactRecord()) {
                        appMenuItems.add(menuItems);
                    }
                } else if (customerInfo.contactModuleType == 0) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_SPE == menuItems.menuType) {
                if (appUser.canMarkEvaluation()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_BOOKING == menuItems.menuType) {
                if (appUser.canBookResources()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_PORTFOLIO == menuItems.menuType) {
                boolean canView = true;
                // The user type is matched by a lowercase substring of its name, so a name such as
                // Parent Guardian counts as parent. Parent and student types are hidden when
                // portfolioShowToStudents is off, teacher types when portfolioShowToTeachers is
                // off, and a visible entry still needs canViewPortfolio.
                if (appUser.getUserType().name.toLowerCase().contains("parent") && !customerInfo.portfolioShowToStudents) {
                    canView = false;
                } else if (appUser.getUserType().name.toLowerCase().contains("student") && !customerInfo.portfolioShowToStudents) {
                    canView = false;
                } else if (appUser.getUserType().name.toLowerCase().contains("teacher") && !customerInfo.portfolioShowToTeachers) {
                    canView = false;
                }
                if (canView) {
                    if (appUser.canViewPortfolio()) {
                        appMenuItems.add(menuItems);
                    }
                }
            } else if (TYPE_SCHEDULE == menuItems.menuType) {
                if (appUser.canTeachCourse()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_EMERGENCY == menuItems.menuType) {
                if (appUser.canSendEmergency()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_ACTIVITY == menuItems.menuType) {
                if (appUser.canEnrollActivity()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_ACCOUNT_BALANCE == menuItems.menuType) {
                boolean canView = true;
                // Parents and students can be blocked by the customer's payment flags; user types
                // matching neither name pass this step.
                if (appUser.getUserType().name.toLowerCase().contains("parent") && !customerInfo.paymentShowToParents) {
                    canView = false;
                } else if (appUser.getUserType().name.toLowerCase().contains("student") && !customerInfo.paymentShowToStudents) {
                    canView = false;
                }
                if (canView) {
                    // The entry also shows when the user cannot pay but any related user can; with
                    // an empty related list only the user's own permission counts.
                    List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                    boolean canMakePayment = false;
                    for (AppUser user : relatedUsers) {
                        if (user.canMakePayment()) {
                            canMakePayment = true;
                            break;
                        }
                    }
                    if (appUser.canMakePayment() || canMakePayment) {
                        appMenuItems.add(menuItems);
                    }
                }
            } else if (TYPE_STAMP == menuItems.menuType) {
                // Kept when the user can take or mark stamps, or when any related user can take
                // them.
                List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                boolean canTakeStamp = false;
                for (AppUser user : relatedUsers) {
                    if (user.canTakeStamp()) {
                        canTakeStamp = true;
                        break;
                    }
                }
                if (appUser.canTakeStamp() || appUser.canMarkStamp() || canTakeStamp) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_PARENTING == menuItems.menuType) {
                if (appUser.canJoinParenting()) {
                    // A parent type is hidden only when a setting row exists for the customer and
                    // its showToParents is false; with no setting row the entry stays visible.
                    ParentingSetting parentingSetting = ParentingSetting.findByCustomer(customerInfo.customerID);
                    if (appUser.getUserType().name.toLowerCase().contains("parent")
                            && parentingSetting != null && !parentingSetting.showToParents) {
                        // Hidden for parents when the customer's parenting setting turns it off
                    } else {
                        appMenuItems.add(menuItems);
                    }
                }
            } else if (TYPE_ECA == menuItems.menuType) {
                if (appUser.canManageECA()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_ATTENDANCE == menuItems.menuType) {
                // Shown when any related user can take attendance or when this user can mark
                // attendance.
                List<AppUser> relatedUsers = AppUser.getRelatedUsers();
                boolean canTakeAttendance = false;
                for (AppUser user : relatedUsers) {
                    if (user.canTakeAttendance()) {
                        canTakeAttendance = true;
                        break;
                    }
                }
                if (canTakeAttendance || appUser.canMarkAttendance()) {
                    appMenuItems.add(menuItems);
                }
            } else if (TYPE_API == menuItems.menuType) {
                try {
                    // First tries the user type found by appUserFilter. If that gives null or a
                    // different typeID, the entry still shows when the user's typeID equals the
                    // type found by findByAllPermissions with the same filter.
                    AppUserTypes appUserTypes = AppUserTypes.findByCondition(menuItems.appUserFilter);
                    if ((appUserTypes != null) && (appUser.userTypeID == appUserTypes.typeID)) {
                        appMenuItems.add(menuItems);
                    } else {
                        // Is it default user type?
                        AppUserTypes allAppUserTypes = AppUserTypes.findByAllPermissions(menuItems.appUserFilter);
                        if (allAppUserTypes != null) {
                            if (appUser.userTypeID == allAppUserTypes.typeID)
                                appMenuItems.add(menuItems);
                        }
                    }
                } catch (Exception e) {
                    // An exception from the first lookup leads to the same fallback check, so a
                    // failing findByCondition does not by itself drop the entry.
                    AppUserTypes allAppUserTypes = AppUserTypes.findByAllPermissions(menuItems.appUserFilter);
                    if (allAppUserTypes != null) {
                        if (appUser.userTypeID == allAppUserTypes.typeID)
                            appMenuItems.add(menuItems);
                    }
                }
            } else if (TYPE_PAGE == menuItems.menuType) {
                // Only show pages that still exist
                Pages pages = Pages.findPage(menuItems.menuReferenceID);
                if (pages != null) {
                    appMenuItems.add(menuItems);
                }
            } else {
                // Other types are always shown
                appMenuItems.add(menuItems);
            }
        }

        return appMenuItems;
    }

    /**
     * Get all menu items except leave records and leave application.
     */
    public static List<AppMenuItems> getAllMenuItemsButLeave() {
        // No permission filtering here: every stored row except the two leave types, in ascending
        // sortOrder.
        return CallbackNotifier.selectFrom(AppMenuItems.class)
                .where("menuType <> ? AND menuType <> ?", TYPE_LEAVE_APPLICATION, TYPE_LEAVE_RECORDS)
                .orderBy("sortOrder ASC").execute();
    }


    /**
     * Get all menu items except those of the given menu type.
     */
    public static List<AppMenuItems> getAllMenuItems(int chatType) {
        // The argument is compared against menuType, so any type code can be excluded; rows are
        // not filtered by user.
        return CallbackNotifier.selectFrom(AppMenuItems.class)
                .where("menuType <> ?", chatType)
                .orderBy("sortOrder ASC")
                .execute();
    }

    /**
     * Handle json array of menu items.
     */
    public static void handleJsonArray(JsonArray jsonArray) {
        // Compare stored item ids with the received ones to find items to delete
        List<AppMenuItems> menuItems = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        // deleteIds starts as every stored itemID and jsonIds collects every received one.
        // Removing the received ids leaves the stored-only ids to delete: stored 1,2,3 and
        // received 2,4 give deleteIds 1,3, and 2 and 4 are then written by the loop below.
        List<Integer> dbIds = new ArrayList<>();
        List<Integer> jsonIds = new ArrayList<>();
        List<Integer> deleteIds = new ArrayList<>();
        List<Integer> insertIds = new ArrayList<>();
        for (AppMenuItems items : menuItems) {
            dbIds.add(items.itemID);
            deleteIds.add(items.itemID);
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            // A missing itemID key makes get return null and getAsInt throw here, before the
            // transaction starts, so the table is left unchanged.
            int itemID = jsonObject.get("itemID").getAsInt();
            jsonIds.add(itemID);
            insertIds.add(itemID);
        }
        // An empty array skips the removal, so deleteIds keeps every stored id and the table is
        // emptied.
        if (jsonArray.size() > 0) {
            deleteIds.removeAll(jsonIds);
            insertIds.removeAll(dbIds);
        } else {
            insertIds.clear();
        }

        // Deletes and upserts share one transaction. If any step throws, setTransactionSuccessful
        // is skipped and endTransaction rolls all of them back, leaving the previous menu in
        // place.
        ActiveAndroid.beginTransaction();
        try {
            if (deleteIds.size() > 0) {
                for (int i = 0; i < deleteIds.size(); i++) {
                    int id = deleteIds.get(i);
                    new Delete().from(AppMenuItems.class).where("itemID = ?", id).execute();
                }
            }
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                // Looks the row up by itemID at write time, so a repeated itemID in the array
                // updates the same row and its last occurrence wins.
                AppMenuItems appMenuItems = new Select().from(AppMenuItems.class)
                        .where("itemID = ?", jsonObject.get("itemID").getAsInt())
                        .executeSingle();
                if (appMenuItems == null) {
                    appMenuItems = new AppMenuItems();
                    appMenuItems.itemID = jsonObject.get("itemID").getAsInt();
                }
                // menuTitleEng, menuType, menuIcon and sortOrder are read directly, so a missing
                // or null value throws and the whole sync rolls back; the other fields go through
                // APIHelper.
                appMenuItems.menuTitleEng = jsonObject.get("menuTitleEng").getAsString();
                appMenuItems.menuTitleChi = APIHelper.getStringValue(jsonObject.get("menuTitleChi"));
                appMenuItems.menuTitleSChi = APIHelper.getStringValue(jsonObject.get("menuTitleSChi"));
                appMenuItems.menuType = jsonObject.get("menuType").getAsInt();
                appMenuItems.menuReferenceID = APIHelper.getIntValue(jsonObject.get("menuReferenceID"));
                appMenuItems.menuBackgroundColor = APIHelper.getStringValue(jsonObject.get("menuBackgroundColor"));
                appMenuItems.menuIcon = jsonObject.get("menuIcon").getAsString();
                appMenuItems.sortOrder = jsonObject.get("sortOrder").getAsInt();
                appMenuItems.appUserFilter = APIHelper.getStringValue(jsonObject.get("appUserFilter"));
                appMenuItems.apiEndPoint = APIHelper.getStringValue(jsonObject.get("apiEndPoint"));
                appMenuItems.apiParams = APIHelper.getStringValue(jsonObject.get("apiParams"));
                appMenuItems.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is only printed, so callers are not told that the sync failed.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        dbIds.clear();
        jsonIds.clear();
        deleteIds.clear();
        insertIds.clear();
    }

    /**
     * Hands all three stored titles to LanguageHelper, which decides the one returned.
     */
    public String getMenuTitle() {
        return LanguageHelper.getLocalizedText(menuTitleEng, menuTitleChi, menuTitleSChi);
    }

    /**
     * Each comma-separated name in apiParams becomes one appended query parameter. The name
     * username takes appUser.username as its value, and every other name takes appUser.userID.
     */
    public String getApiParamString(AppUser appUser) {
        StringBuilder sb = new StringBuilder();
        String[] params = this.apiParams.split(",");
        for (String param : params) {
            if (param.equals("username")) {
                sb.append(CallbackNotifier.joinToBuilder("&", param, "=").append(appUser.username).toString());
            } else {
                sb.append(CallbackNotifier.joinToBuilder("&", param, "=").append(appUser.userID).toString());
            }
        }
        return sb.toString();
    }

    public String getApiUrl(String accessToken, AppUser appUser) {
        String params = getApiParamString(appUser);
        String url;
        // When apiEndPoint holds a fragment, the query string goes before it and a slash is added:
        // base#frag becomes base?access_token=T followed by the params, then /#frag. Any text
        // after a second # is not carried over.
        if (this.apiEndPoint.contains("#")) {
            String[] urls = this.apiEndPoint.split("#");
            url = String.format("%s?access_token=%s%s/#%s", urls[0], accessToken, params, urls[1]);
        } else {
            url = String.format("%s?access_token=%s%s", this.apiEndPoint, accessToken, params);
        }
        return url;
    }

    public boolean isExternalURL() {
        return this.apiEndPoint.startsWith("http://") || this.apiEndPoint.startsWith("https://");
    }
}
