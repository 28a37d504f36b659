/*
 * Builds requests to the server's /api endpoints and routes each reply back to screens through
 * callback interfaces. Each method fills an OkHttp FormBody, a map or a query string, sends it
 * through APIHttpClient, and hands the reply to a FutureCallback, either an inline one or one of
 * the response-handler classes that the nested subclasses expose under this class. Replies that
 * carry data reach a GetJsonCallback as onData, usually null when the server refuses, or as
 * onError for transport failures. Replies that only update local storage end in a
 * CompletionCallback once the reply has been written to ActiveAndroid tables, the application's
 * customer field or shared preferences.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaredrummler.android.device.DeviceName;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.WeakHashMap;

import okhttp3.FormBody;

import org.json.JSONException;

/**
 * Holds no state: every method is static and every nested type is an interface or a static class.
 */
public class AppManager {

    // ==================================== Callbacks ============================================= //

    public interface CompletionCallback {
        /**
         * Called after the reply has been handled and any data in it stored, so the listener can
         * read the local stores; several handlers send it even when nothing was stored.
         */
        void onSuccess();
        /**
         * Called for network errors and, by some handlers, for refused or non-200 replies; the
         * exception itself is not passed on.
         */
        void onFailure();
    }

    /**
     * Adds no methods; it only types the callback given to UserInfoCallbackAdapter.
     */
    public interface GetUserInfoCallback extends CompletionCallback {
    }

    public interface UpdateCallback {
        /**
         * Fired by MessageTypesCallbackAdapter and RelatedUsersCallbackAdapter when a refreshed
         * list differs in size from the stored one.
         */
        void onUpdateNeeded();
    }

    public interface GetJsonCallback {
        /**
         * Usually receives the reply's "data" element, or null when the server answered without
         * success; JsonCallbackWrapper passes the whole reply instead.
         */
        void onData(JsonElement data);
        /**
         * Receives network exceptions from APIHttpClient; some handlers also route parse errors or
         * a refused reply here.
         */
        void onError(Exception ex);
    }

    // ================================ Response handlers ========================================= //
    // Handlers for the replies the screens request themselves; each is the response handler it
    // extends.

    /**
     * /api/getStartupPages: stores the pages on status 200, then onSuccess for any reply.
     */
    public static class StartupPagesCallback extends StartupPagesResponseHandler {
        /**
         * completionCallback may be null; StartupPagesResponseHandler checks it before each call.
         */
        public StartupPagesCallback(CompletionCallback completionCallback) {
            super(completionCallback);
        }
    }

    /**
     * /rest/appMenuItems: stores the items when success is true, then onSuccess; a parse error gives
     * onFailure and so does a network error.
     */
    public static class AppMenuItemCallback extends AppMenuItemsResponseHandler {
        public AppMenuItemCallback(CompletionCallback completionCallback) {
            super(completionCallback);
        }
    }

    /**
     * /rest/messageQuestions: passes on data.messageQuestions when success is true.
     */
    public static class MessageQuestionsHandler extends MessageQuestionsResponseHandler {
        public MessageQuestionsHandler(GetJsonCallback getJsonCallback) {
            super(getJsonCallback);
        }
    }

    /**
     * /rest/messageReplies: passes on data.messageReplies when success is true, null otherwise.
     */
    public static class MessageRepliesHandler extends MessageRepliesResponseHandler {
        public MessageRepliesHandler(GetJsonCallback getJsonCallback) {
            super(getJsonCallback);
        }
    }

    /**
     * Replies whose only meaning is success: onSuccess for status 200 with success true, otherwise
     * onFailure.
     */
    public static class ResponseHandler extends SuccessFlagResponseHandler {
        public ResponseHandler(CompletionCallback completionCallback) {
            super(completionCallback);
        }
    }

    /**
     * Passes on "data" for status 200 with success true, null for any other reply.
     */
    public static class GetJsonHandler extends JsonDataResponseHandler {
        public GetJsonHandler(GetJsonCallback getJsonCallback) {
            super(getJsonCallback);
        }
    }

    /**
     * /api/getAttendanceReport: as GetJsonHandler.
     */
    public static class AttendanceReportHandler extends AttendanceReportResponseHandler {
        public AttendanceReportHandler(GetJsonCallback getJsonCallback) {
            super(getJsonCallback);
        }
    }

    /**
     * /api/getWebViewNotificationCount: passes on data ({"count": n}) only when success is true.
     */
    public static class APINotificationCountHttpResponseHandler extends NotificationCountResponseHandler {
        public APINotificationCountHttpResponseHandler(GetJsonCallback getJsonCallback) {
            super(getJsonCallback);
        }
    }

    // ================================ Methods From Server ======================================= //

    public static void checkAndShowAppPolicies(final SchooLinkApplication application, final FragmentActivity activity) {
        CustomerInfo customer = application.getCustomer();
        final AppUser user = AppUser.getDefaultUser();

        // No request is made unless the customer record enables app policies and a default user is
        // stored.
        if (customer != null && customer.showAppPolicy) {
            if (user != null) {

                APIHttpClient.getJsonObject("/api/getAppPolicies", new APIHttpClient.FutureCallback() {
                    @Override
                    public void onException(int userId, Exception ex) {
                    }

                    @Override
                    public void onGetData(int statusCode, Object jsonResult) {
                        JsonObject jsonObject = (JsonObject) jsonResult;
                        // Policies from the reply are stored first and then re-read for this user,
                        // so the dialog shows what findPolicies returns rather than the raw array.
                        if (jsonObject.get("success").getAsBoolean()) {
                            AppPolicy.handleMultiplePolicies(jsonObject.get("data").getAsJsonArray(), user.userID);
                            List<AppPolicy> appPolicies = AppPolicy.findPolicies(user.userID);
                            if (appPolicies.size() > 0) {
                                // Only the first policy is shown here; index picks the list entry
                                // the dialog displays.
                                AppManager.showAppPolicyDialog(activity, appPolicies, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    public static void showAppPolicyDialog(final FragmentActivity activity, final List<AppPolicy> policiesList, final int index) {
        if (activity != null) {
            // index must lie within policiesList, or get throws IndexOutOfBoundsException.
            final AppPolicy appPolicy = policiesList.get(index);

            FragmentManager fm = activity.getSupportFragmentManager();
            String htmlString = appPolicy.getContent();
            String str_accept = activity.getString(R.string.button_accept);
            String str_reject = activity.getString(R.string.button_reject);

            final FragmentTransaction ft = fm.beginTransaction();
            // An earlier dialog under the same tag is removed and committed in its own transaction
            // before the new one is shown, so the old one does not stay beneath it.
            Fragment prev = fm.findFragmentByTag("tagHtmlDialogFragment");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }

            // listener is static, so this listener, which overrides nothing, replaces any set by
            // another HtmlDialogFragment; button presses get only HtmlDialogListener's own
            // behavior.
            HtmlDialogFragment.listener = new HtmlDialogListener(){
            };

            HtmlDialogFragment htmlDialogFragment = new HtmlDialogFragment();
            Bundle args = new Bundle();
            args.putString("keyHtmlResId", htmlString);
            args.putString("keyTitle", null);
            args.putBoolean("keyShowNegativeButton", true);
            args.putString("keyNegativeButtonText", str_reject);
            args.putBoolean("keyShowPositiveButton", true);
            args.putString("keyPositiveButtonText", str_accept);
            args.putBoolean("keyCancelable", false);
            htmlDialogFragment.setArguments(args);

            // Shown under the same tag searched for above, so the next call finds and removes this
            // dialog.
            htmlDialogFragment.show(fm, "tagHtmlDialogFragment");
        }
    }

    /**
     * Requests one user's check-in records for the whole calendar month containing calendar; its
     * day and time fields do not affect the range.
     */
    public static void getCheckInRecords(int userID, Calendar calendar, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();

        b.add("userID", Integer.toString(userID));

        String startDateStr;
        String endDateStr;

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the month number the request uses.
        int month = calendar.get(Calendar.MONTH) + 1;
        // For a calendar in April, month is 4 and the range runs from "<year>-04-01" to
        // "<year>-04-30"; a leap-year February ends on 29 because getActualMaximum uses the
        // calendar's own year.
        startDateStr = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        endDateStr = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        b.add("startDate", startDateStr);
        b.add("endDate", endDateStr);

        APIHttpClient.post("/api/getCheckInRecords", b.build(), new APIHttpClient.FutureCallback() {

            @Override
            public void onException(int userID, Exception ex) {
                callback.onError(ex);
            }

            @Override
            public void onGetData(int statusCode, Object jsonResult) {
                JsonObject resultJson = (JsonObject) jsonResult;
                // A refused reply and a non-200 status both reach onData(null), so callers must
                // check for null; onError comes only from network exceptions.
                if (statusCode == 200 && resultJson != null) {
                    if (resultJson.get("success").getAsBoolean()) {
                        callback.onData(resultJson.get("data"));
                    } else {
                        callback.onData(null);
                    }
                } else {
                    callback.onData(null);
                }
            }
        });
    }

    /**
     * Requests attendance for one schedule map on one semester day; calendarID is already a String
     * and is sent as is.
     */
    public static void getCourseAttendances(CourseScheduleMap courseScheduleMaps, SemesterCalendars calendar, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();

        b.add("courseScheduleMapID", Integer.toString(courseScheduleMaps.mapID));

        String calendarID = calendar.calendarID;
        b.add("calendarID", calendarID);

        APIHttpClient.post("/api/getCourseAttendances", b.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int userID, Exception ex) {
                callback.onError(ex);
            }

            @Override
            public void onGetData(int statusCode, Object jsonResult) {
                JsonObject resultJson = (JsonObject) jsonResult;
                // Same result rule as getCheckInRecords: data on success, null otherwise.
                if (statusCode == 200 && resultJson != null) {
                    if (resultJson.get("success").getAsBoolean()) {
                        callback.onData(resultJson.get("data"));
                    } else {
                        callback.onData(null);
                    }
                } else {
                    callback.onData(null);
                }
            }
        });
    }

    /**
     * Requests the schedules with the given IDs for one user on one calendar; replies follow the
     * null-on-failure rule of getCheckInRecords.
     */
    public static void getCourseSchedules(int userID, List<Integer> scheduleIDs, int calendarID, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();

        b.add("userID", Integer.toString(userID));
        // calendarID is an int here, whereas getCourseAttendances sends
        // SemesterCalendars.calendarID, a String.
        b.add("calendarID", Integer.toString(calendarID));
        Log.d("calendarID",Integer.toString(calendarID));
        // Each ID is sent as its own repeated "scheduleIDs[]" field, in list order, so [3, 7] adds
        // two fields; an empty list adds none.
        for(int i = 0; i < scheduleIDs.size(); i++){
            b.add("scheduleIDs[]",Integer.toString(scheduleIDs.get(i)));
            Log.d("scheduleIDs[] ",Integer.toString(scheduleIDs.get(i)));
        }

        APIHttpClient.post("/api/getCourseSchedules", b.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int userID, Exception ex) {
                callback.onError(ex);
            }

            @Override
            public void onGetData(int statusCode, Object jsonRsult) {
                JsonObject resultJson = (JsonObject) jsonRsult;
                if (statusCode == 200 && resultJson != null) {
                    if (resultJson.get("success").getAsBoolean()) {
                        callback.onData(resultJson.get("data"));
                    } else {
                        callback.onData(null);
                    }
                } else {
                    callback.onData(null);
                }
            }
        });
    }

    /**
     * Stores the active semester with its calendars and timetables; onSuccess only when the server
     * reports success.
     */
    public static void loadActiveSemester(final CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getActiveSemester", new ActiveSemesterResponseHandler(callback));
    }

    /**
     * Stores every course with its units, groups, rooms and schedules; onSuccess only when the
     * server reports success.
     */
    public static void getAllCourses(final CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getAllCourses", new AllCoursesResponseHandler(callback));
    }

    /**
     * Sends the flag of every listed student for one schedule map on one semester day, one
     * "attendances[<userID>]" field per student.
     */
    public static void saveCourseAttendances(CourseScheduleMap courseScheduleMap, SemesterCalendars calendar, List<CourseAttendances> attendances, final CompletionCallback callback) {
        FormBody.Builder b = new FormBody.Builder();

        b.add("courseScheduleMapID", Integer.toString(courseScheduleMap.mapID));
        b.add("calendarID", calendar.calendarID);
        // Example: students 12 and 34 with flags 1 and 0 add "attendances[12]=1" and
        // "attendances[34]=0"; a student listed twice is sent twice under the same name.
        for (CourseAttendances attendance : attendances) {
            b.add("attendances[" + attendance.userID + "]", Integer.toString(attendance.attendanceFlag));
        }

        // callback gets onSuccess only for status 200 with success true; every other reply, and a
        // network error, gives onFailure.
        APIHttpClient.post("/api/saveCourseAttendances", b.build(), new SaveCourseAttendancesResponseHandler(callback));
    }

    /**
     * Requests which attendance screens the user may open (takeBySchedule, takeByClass,
     * takeByGroup, takeByUserGroup, takeBySpecialDay, viewClassAttendanceRecord). Results follow
     * the same null-on-failure rule as getCheckInRecords.
     */
    public static void getAttendanceSetting(int userID, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();
        b.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getAttendanceSetting", b.build(), new AttendanceSettingResponseHandler(callback));
    }

    /**
     * Requests whether the user may view away (activity) attendance; data holds "canView".
     */
    public static void getAwayOptions(int userID, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();
        b.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getAwayOptions", b.build(), new AwayOptionsResponseHandler(callback));
    }

    /**
     * Requests the classes the user may view; data is an array of Classes.
     */
    public static void getClasses(int userID, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();
        b.add("userID", Integer.toString(userID));
        APIHttpClient.post("/api/getClasses", b.build(), new ClassesResponseHandler(callback));
    }

    /**
     * Requests the students of one class; data is an array of ClassStudents.
     */
    public static void getClassStudents(int classID, final GetJsonCallback callback) {
        FormBody.Builder b = new FormBody.Builder();
        b.add("classID", Integer.toString(classID));
        APIHttpClient.post("/api/getClassStudents", b.build(), new ClassStudentsResponseHandler(callback));
    }

    /**
     * Downloads the customer record with its user types and sub-customers, saves them together,
     * refreshes application.customer and the popup preference, then reports to completionCallback.
     */
    public static void fetchCustomerInfo(final SchooLinkApplication application, final CompletionCallback completionCallback) {

        APIHttpClient.getJsonObject("/api/getCustomerInfo", new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int userID, Exception ex) {
                // onFailure is sent only when APIHttpClient supplies an exception object.
                if (ex != null) {
                    completionCallback.onFailure();
                }
            }

            @Override
            public void onGetData(int statusCode, Object jsonResult) {
                JsonObject result = (JsonObject) jsonResult;
                // A missing or JSON-null "data" fails before anything is written, so a bad reply
                // never opens the transaction.
                if (statusCode != 200 || result == null || !result.has("data") || result.get("data").isJsonNull()) {
                    if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                    return;
                }
                // All customer and user-type writes share one transaction: endTransaction in
                // finally keeps them only if setTransactionSuccessful was reached, so an exception
                // partway leaves the earlier writes undone.
                ActiveAndroid.beginTransaction();
                try {
                    // The data object must carry "appUserTypes" and "subCustomers" arrays; without
                    // them a NullPointerException escapes the JSONException catch, the finally
                    // block rolls back, and no callback runs.
                    JsonObject customerInfoJson = result.get("data").getAsJsonObject();

                    CustomerInfo customerInfo = CustomerInfo.saveCustomerInfo(customerInfoJson, 0); // RelatedCustomerID 預設為 "0"

                    JsonArray jArrayAppUserTypes = customerInfoJson.get("appUserTypes").getAsJsonArray();
                    AppUserTypes.handleJSONArray(application, jArrayAppUserTypes);

                    // The clear runs before the loop, so each sub-customer in this reply is saved
                    // afterwards with this customer's ID as its related customer.
                    CustomerInfo.clearSubCustomers(customerInfo.customerID);
                    // Fetch and save related customers (subCustomers indicate relatedCustomer)
                    JsonArray jArraySubCustomers = customerInfoJson.get("subCustomers").getAsJsonArray();
                    // Each sub-customer's own user types are saved along with it.
                    for (int i = 0; i < jArraySubCustomers.size(); i++) {
                        JsonObject Customer = jArraySubCustomers.get(i).getAsJsonObject();
                        CustomerInfo.saveCustomerInfo(Customer, customerInfo.customerID);
                        // Save AppUserTypes of Customer
                        JsonArray appUserTypes = Customer.get("appUserTypes").getAsJsonArray();
                        AppUserTypes.handleJSONArray(application, appUserTypes);
                    }

                    // Reloaded after the writes so the in-memory customer matches storage; the
                    // popup check below reads it through getCustomer.
                    application.customer = CustomerInfo.getDefaultCustomer(application);

                    // Set default value for the notification popup setting
                    SharedPreferences prefs = PreferenceHelper.getSharedPreferences(application);
                    // If the customer allows popups, a choice the user already made is kept and
                    // only a missing key is set to true; otherwise the preference is forced to
                    // false on every fetch.
                    if (application.getCustomer().androidPopupFeature) {
                        if (!prefs.contains("notificationPopup")) {
                            prefs.edit().putBoolean("notificationPopup", true).apply();
                        }
                    } else {
                        prefs.edit().putBoolean("notificationPopup", false).apply();
                    }

                    ActiveAndroid.setTransactionSuccessful();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                    // Runs in finally, so the notification channel is ensured even when parsing
                    // throws.
                    NotificationHelper.ensureNotificationChannel(application);
                }

                // Sent after a caught JSONException as well, since the catch only prints it.
                if (completionCallback != null) {
                    completionCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Fetches one message with its per-user status and optional sender and stores it through
     * Messages.handleSingleMessage before onSuccess.
     */
    public static void getMessageDetail(final int messageID, int userID, final CompletionCallback callback) {
        List<Integer> users = new ArrayList<>();
        users.add(userID);

        Log.d("SampleAppLog", "GetMessage: messageID = " + messageID + ", users = " + users.toString());

        // A default user must be stored, since its userID is read directly for defaultUserID.
        final AppUser appUser = AppUser.getDefaultUser();

        FormBody.Builder b = new FormBody.Builder();
        // The requested user goes out as a one-element list through APIHelper.addListParams,
        // separate from defaultUserID.
        APIHelper.addListParams(b, "userID", users);
        b.add("defaultUserID", Integer.toString(appUser.userID));
        b.add("messageID", Integer.toString(messageID));

        APIHttpClient.post("/api/getMessageDetail", b.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int userId, Exception ex) {
                ex.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onGetData(int statusCode, Object jsonResult) {
                JsonObject result = (JsonObject) jsonResult;
                if (statusCode == 200 && result != null) {
                    // When success is false onFailure is sent to callback.
                    if (result.get("success").getAsBoolean()) {
                        // data must hold a "message" object and a "messageStatus" array; Gson's
                        // getAsJsonObject and getAsJsonArray return null when a key is absent.
                        JsonObject jDataObject = result.getAsJsonObject("data");
                        JsonObject jMessage = jDataObject.getAsJsonObject("message");
                        JsonArray jMessageStatus = jDataObject.getAsJsonArray("messageStatus");
                        JsonObject jSender = null;
                        // sender is optional; without it handleSingleMessage receives null.
                        if (jDataObject.has("sender")) {
                            jSender = jDataObject.get("sender").getAsJsonObject();
                        }

                        // A JSONException while storing is only printed, and onSuccess still
                        // follows.
                        try {
                            Messages.handleSingleMessage(jMessage, jMessageStatus, jSender);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Registers this device for the default user and stores the udid the server returns; without a
     * default user nothing is sent and completionCallback is never called.
     */
    public static void registerUserDevice(final Context appContext, final CompletionCallback completionCallback) {
        AppUser user = AppUser.getDefaultUser();

        if (user != null) {
            // Fields go in a map rather than a FormBody; APIHttpClient.post is called with that
            // map.
            WeakHashMap<String, String> b = new WeakHashMap<>();

            b.put("userID", Integer.toString(user.userID));
            b.put("deviceType", SystemHelper.getDeviceType(appContext));

            APIHttpClient.post("/api/registerUserDevice", b, new APIHttpClient.FutureCallback() {
                @Override
                public void onException(int statusCode, Exception e) {
                    Log.e("SampleAppLog", "Registered UserDevice: failed");
                    // onFailure is sent only when an exception object is present.
                    if (e != null) {
                        e.printStackTrace();
                        if (completionCallback != null) {
                            completionCallback.onFailure();
                        }
                    }
                }

                @Override
                public void onGetData(int statusCode, Object jsonResult) {
                    JsonObject result = (JsonObject) jsonResult;

                    result.toString();
                    // On success the server's udid is saved under the "udid" preference key before
                    // onSuccess; a refused reply gives onFailure.
                    if (result.get("success").getAsBoolean()) {
                        JsonObject data = result.get("data").getAsJsonObject();
                        String udid = data.get("udid").getAsString();
                        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(appContext);
                        prefs.edit().putString("udid", udid).apply();
                        if (completionCallback != null) {
                            completionCallback.onSuccess();
                        }
                    } else if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Tells the server that this device no longer gets pushes for any stored user (the default
     * user and its related users, as updateUserDevice registered them), before a logout. Does
     * nothing without a default user or a stored udid.
     */
    public static void unregisterUserDevice(final Context appContext, final CompletionCallback completionCallback) {
        AppUser user = AppUser.getDefaultUser();
        String udid = SystemHelper.getDeviceUdid(appContext);

        if (user != null && udid != null) {
            FormBody.Builder b = new FormBody.Builder();
            b.add("userID", joinUserIDs(AppUser.getAllUsers()));
            b.add("udid", udid);
            APIHttpClient.post("/api/unregisterUserDevice", b.build(), new UnregisterUserDeviceResponseHandler(completionCallback));
        }
    }

    public static void fetchPages(final CompletionCallback completionCallback) {
        AppUser user = AppUser.getDefaultUser();

        String url = "/api/getPages";
        // With default user 12 the URL becomes "/api/getPages?userID=12"; without a default user
        // it has no query.
        if (user != null) {
            url += "?userID=" + user.userID;
        }

        APIHttpClient.getJsonObject(url, new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();

                if (completionCallback != null) {
                    completionCallback.onFailure();
                }
            }

            @Override
            public void onGetData(int statusCode, Object jsonResult) {
                JsonObject result = (JsonObject) jsonResult;
                // Pages are stored only for status 200, but onSuccess follows any reply that
                // arrives; only a network exception gives onFailure.
                if (statusCode == 200) {
                    Pages.handleMultiplePages(result.get("data").getAsJsonArray());
                }

                if (completionCallback != null) {
                    completionCallback.onSuccess();
                }
            }
        });
    }

    /** The users' IDs joined by commas, such as "12,34". */
    public static String joinUserIDs(List<AppUser> appUsers) {
        List<String> userIDs = new ArrayList<>();
        for (AppUser appUser : appUsers) {
            userIDs.add(Integer.toString(appUser.userID));
        }
        return TextUtils.join(",", userIDs);
    }

    /**
     * Sends this device's push settings for all stored users; does nothing when none is stored,
     * and reports to no caller.
     */
    public static void updateUserDevice(final Context context, final String udid, String deviceToken) {
        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);
        List<AppUser> appUsers = AppUser.getAllUsers();

        if (appUsers.size() > 0) {
            WeakHashMap<String, String> b = new WeakHashMap<>();

            // All stored users share this one device record, their IDs joined by joinUserIDs.
            b.put("userID", joinUserIDs(appUsers));
            b.put("udid", udid);
            b.put("deviceType", SystemHelper.getDeviceType(context));
            // Get device model
            String deviceCodename = Build.DEVICE;
            // Build.MODEL is the model string and Build.DEVICE the codename; both are passed to
            // DeviceName below.
            String model = Build.MODEL;

            String capitalizedModel;
            // A null or empty model skips capitalizing and is passed on unchanged.
            if (TextUtils.isEmpty(model)) {
                capitalizedModel = model;
            } else {
                // Capitalize the first letter of each word
                char[] charArray = model.toCharArray();
                capitalizedModel = "";
                // capitalizeNext starts true so the first letter of the model is raised.
                boolean capitalizeNext = true;
                // A letter is raised when no letter has come since the start or the last
                // whitespace; digits leave the flag set, so "model x 7a" becomes "Model X 7A".
                for (char c : charArray) {
                    if (capitalizeNext && Character.isLetter(c)) {
                        capitalizedModel += Character.toUpperCase(c);
                        capitalizeNext = false;
                    } else {
                        if (Character.isWhitespace(c)) {
                            capitalizeNext = true;
                        }
                        capitalizedModel += c;
                    }
                }
            }

            // DeviceName maps the codename and model to a market name and falls back to the
            // capitalized model when it knows neither.
            b.put("deviceModel", DeviceName.getDeviceName(deviceCodename, model, capitalizedModel));
            // Sound and vibration count as enabled ("1") until the user turns them off.
            b.put("enableSound", (prefs.getBoolean("notificationSound", true) ? "1" : "0"));
            b.put("enableVibration", (prefs.getBoolean("notificationVibration", true) ? "1" : "0"));

            // Without a push token the udid is sent as deviceToken instead.
            if (deviceToken == null) {
                b.put("deviceToken", udid);
            } else {
                b.put("deviceToken", deviceToken);
            }

            APIHttpClient.post("/api/updateUserDevice", b, new APIHttpClient.FutureCallback() {
                @Override
                public void onException(int statusCode, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onGetData(int statusCode, Object jsonResult) {
                    // Nothing from the reply is stored or reported.
                    JsonObject result = (JsonObject) jsonResult;
                    result.toString();
                }
            });
        }
    }
}
