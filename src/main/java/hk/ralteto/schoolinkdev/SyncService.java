/*
 * Background service that brings local data in line with the server. A start without the
 * "fetchMessages" extra runs a chain of requests: getUserInfo, then getRelatedUsers, then device
 * registration when no udid is stored, then verifyUserDevice, then a message fetch for every
 * stored user. A start with that extra goes straight to the message fetch. Messages are fetched
 * per user from the last list index down to 0, page by page. Each page is stored by
 * HandleMessageTask, which then asks for the next page or reports the user done. When pendingUsers
 * reaches 0 the service broadcasts and stops itself. The flags updating and fetchingMessages stop
 * the two chains from starting again while they run.
 */
package hk.ralteto.schoolinkdev;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.LastLoginTimeCallback;
import hk.ralteto.schoolinkdev.managers.MessageTypesCallbackAdapter;
import hk.ralteto.schoolinkdev.managers.RelatedUsersCallbackAdapter;
import hk.ralteto.schoolinkdev.managers.UserInfoCallbackAdapter;
import hk.ralteto.schoolinkdev.managers.VerifyDeviceCallbackAdapter;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public class SyncService extends Service {
    public SharedPreferences preferences;
    public boolean updating = false;
    public boolean fetchingMessages = false;
    /**
     * Users still to finish in the current message fetch; -1 until fetchAllUsers has run.
     */
    public int pendingUsers = -1;
    /**
     * Failed message requests in a row; after 3 the user is skipped, so a sync without network
     * ends.
     */
    public int fetchRetries = 0;

    /**
     * Receivers get one action string and tell updates apart by the extra, whose key and value are
     * both the action name.
     */
    public void broadcastUpdate(String action) {
        Intent broadcastIntent = new Intent("hk.schoolink.network.data.action");
        broadcastIntent.putExtra(action, action);
        sendBroadcast(broadcastIntent);
    }

    /**
     * On success the chain goes on to verifyDevice, whether or not device registration is needed
     * or succeeds. onFailure is empty, so a failed getRelatedUsers ends this refresh chain there.
     */
    public void syncRelatedUsers() {
        AppManager.UpdateCallback callback = new AppManager.UpdateCallback() {
            @Override
            public void onUpdateNeeded() {
                broadcastUpdate("UPDATED_RELATED_USERS");
            }
        };

        AppManager.CompletionCallback completionCallback = new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess() {
                String udid = SystemHelper.getDeviceUdid(getApplicationContext());
                if (udid == null) {
                    // Need to register the device
                    AppManager.registerUserDevice(getApplicationContext(), new AppManager.CompletionCallback() {
                        @Override
                        public void onFailure() {
                            verifyDevice();
                        }

                        @Override
                        public void onSuccess() {
                            verifyDevice();
                        }
                    });
                } else {
                    verifyDevice();
                }
            }
        };

        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
            parameters.put("userID", Integer.toString(user.userID));
            APIHttpClient.post("/api/getRelatedUsers", parameters, new RelatedUsersCallbackAdapter(completionCallback, callback));
        }
    }

    public void verifyDevice() {
        // The stored "gcm-token" and the device udid are read before the request, so onSuccess
        // reports the values that were checked.
        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(getApplicationContext());
        final String gcmToken = prefs.getString("gcm-token", null);
        final String udid = SystemHelper.getDeviceUdid(getApplicationContext());

        AppManager.CompletionCallback handler = new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                // The device could not be verified, ask for a logout
                broadcastUpdate("FORCE_LOGOUT");
            }

            @Override
            public void onSuccess() {
                AppManager.updateUserDevice(getApplicationContext(), udid, gcmToken);
                // Only this path and a failed request clear updating. Until then, starts without
                // "fetchMessages" skip the full refresh.
                updating = false;
                fetchingMessages = true;
                // "firstTimeLogin" defaults to true, so the first sync does a full fetch
                // (updatesOnly false). After onUserFetchDone has stored false, later syncs fetch
                // only updates.
                fetchAllUsers(!preferences.getBoolean("firstTimeLogin", true));
            }
        };

        AppUser user = AppUser.getDefaultUser();
        if (user != null) {
            WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
            parameters.put("userID", Integer.toString(user.userID));
            parameters.put("udid", udid);
            APIHttpClient.post("/api/verifyUserDevice", parameters, new VerifyDeviceCallbackAdapter(handler) {
                @Override
                public void onException(int statusCode, Exception e) {
                    // super.onException runs first, so the adapter's own failure handling comes
                    // before the flag is cleared.
                    super.onException(statusCode, e);
                    // A failed request doesn't show the device is unknown, so this refresh ends
                    // without a logout.
                    updating = false;
                    // The service stops only if no message fetch is in progress, so a running
                    // fetch can still finish.
                    if (!fetchingMessages) {
                        stopSelf();
                    }
                }
            });
        }
    }

    /**
     * Starts with the last user in the list, and onUserFetchDone works down to index 0. With no
     * users, pendingUsers is 0 and no request is sent.
     */
    public final void fetchAllUsers(boolean updatesOnly) {
        List<AppUser> users = AppUser.getAllUsers();
        pendingUsers = users.size();
        if (pendingUsers > 0) {
            fetchMessages(users, users.size() - 1, 0, updatesOnly);
        }
    }

    public void onUserFetchDone(List<AppUser> users, int index, boolean updatesOnly) {
        // The pre-decrement counts this user as done. Example with 3 users: index 2 finishes and
        // the count goes 3 to 2, then index 1 is fetched; index 1 finishes (2 to 1), then index 0
        // is fetched; index 0 finishes (1 to 0), and the sync completes.
        if (--pendingUsers == 0) {
            // commit() writes the flag at once, so the next verifyDevice already sees a finished
            // first login.
            preferences.edit().putBoolean("firstTimeLogin", false).commit();

            // Notify the UI
            Intent broadcastIntent = new Intent("hk.schoolink.network.data.action");
            broadcastIntent.putExtra("UPDATED_MESSAGES", "UPDATED_MESSAGES");
            sendBroadcast(broadcastIntent);
            fetchingMessages = false;

            // Stop this service
            stopSelf();
        } else {
            fetchMessages(users, index - 1, 0, updatesOnly);
        }
    }

    /**
     * An index outside the list sends nothing. Each call posts one page for users[index], and the
     * response path moves on to the next page, the next user or completion.
     */
    public final void fetchMessages(final List<AppUser> users, final int index, final int page, final boolean updatesOnly) {
        // Fetch the messages for this user
        if (index >= 0 && index < users.size()) {
            final AppUser user = users.get(index);

            final AppUser defaultUser = AppUser.getDefaultUser();
            if (defaultUser == null) {
                // Invalid, abort the operation
                fetchingMessages = false;
                stopSelf();
                return;
            }

            // A full fetch clears this user's stored messages before page 0, so the server's list
            // replaces them. Later pages and update fetches add to what is stored.
            if (!updatesOnly && page == 0) {
                // Clear out the messages for this user
                Messages.removeAllUserMessages(Integer.toString(user.userID));
            }

            WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
            parameters.put("userID", Integer.toString(user.userID));
            parameters.put("defaultUserID", Integer.toString(defaultUser.userID));
            parameters.put("page", Integer.toString(page));
            parameters.put("lastUpdateTime", Messages.getLastUpdateTime(user.userID));

            String path = "/api/getMessageList";
            if (updatesOnly) {
                // Fetch only new or updated messages
                path = "/api/getUpdatedMessageList";
            }

            APIHttpClient.post(path, parameters, new APIHttpClient.FutureCallback() {
                @Override
                public void onException(int code, Exception e) {
                    // Retry this user again, up to 3 times; then it is skipped as when the server
                    // answers success:false
                    if (fetchRetries++ < 3) {
                        retryFetchMessages(users, index, page, updatesOnly);
                    } else {
                        fetchRetries = 0;
                        onUserFetchDone(users, index, updatesOnly);
                    }
                }

                @Override
                public void onGetData(int code, Object obj) {
                    fetchRetries = 0;
                    JsonObject response = (JsonObject)obj;
                    // A success:false answer skips the user as if all its pages were done, so the
                    // other users are still fetched.
                    if (response.get("success").getAsBoolean()) {
                        JsonElement messages = response.get("data");
                        if (messages instanceof JsonArray) {
                            HandleMessageTask task = new HandleMessageTask(users, index, page, updatesOnly, user, defaultUser, response, SyncService.this);
                            // SERIAL_EXECUTOR runs the tasks one at a time, so the database writes
                            // of different pages never overlap.
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    } else {
                        if (users.size() > 0) {
                            onUserFetchDone(users, index, updatesOnly);
                        }
                    }
                }
            });
        }
    }

    public void retryFetchMessages(List<AppUser> users, int index, int page, boolean updatesOnly) {
        fetchMessages(users, index, page, updatesOnly);
    }

    /**
     * Gives the same answer as intent.hasExtra(key).
     */
    public static boolean hasIntentExtra(Intent intent, String key) {
        if (intent.hasExtra(key)) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceHelper.getSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service if it is killed. A restart may
        // deliver a null intent, which the next check turns away.
        int returnValue = START_STICKY;

        if (intent == null || AppUser.getDefaultUser() == null) {
            // User has not logged in yet
            return START_NOT_STICKY;
        }

        if (SyncService.hasIntentExtra(intent, "fetchMessages")) {
            // We will update all user's messages
            if (!fetchingMessages) {
                fetchingMessages = true;
                // The boolean value of the "fetchMessages" extra becomes updatesOnly; without a
                // value it defaults to false, which means a full fetch.
                fetchAllUsers(intent.getBooleanExtra("fetchMessages", false));
            }
            return returnValue;
        }

        // Stops the refresh chain from starting twice; verifyDevice clears the flag on success or
        // on a failed request.
        if (!updating) {
            // Also update the default user
            updating = true;

            // Fetch all pages
            AppManager.fetchPages(null);

            // The fetchPages, message types and user info requests are all sent at once. Only the
            // user info success leads on to related users, device verification and the message
            // fetch.
            AppManager.UpdateCallback updateCallback = new AppManager.UpdateCallback() {
                @Override
                public void onUpdateNeeded() {
                    broadcastUpdate("UPDATED_MESSAGE_TYPES");
                }
            };

            // Fetch the message types and notify the UI when they change
            APIHttpClient.getJsonObject("/api/getMessageTypes", new MessageTypesCallbackAdapter(updateCallback));

            // Get the user info for the default user
            AppManager.GetUserInfoCallback completionCallback = new SyncUserInfoCallback(this) {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                    syncRelatedUsers();

                    // Update the last login time
                    AppUser user = AppUser.getDefaultUser();
                    if (user != null) {
                        // The time is formatted in the device's default time zone with a US
                        // locale, so the digits stay ASCII, for example "2000-01-31 13:05:09".
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String lastLoginTime = formatter.format(new java.util.Date());

                        WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
                        parameters.put("userID", Integer.toString(user.userID));
                        parameters.put("lastLoginTime", lastLoginTime);
                        APIHttpClient.post("/api/updateLastLoginTime", parameters, new LastLoginTimeCallback());
                    }
                }
            };

            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
                parameters.put("userID", Integer.toString(user.userID));
                APIHttpClient.post("/api/getUserInfo", parameters, new UserInfoCallbackAdapter(completionCallback));
            }
        }
        return returnValue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only through startService.
        return null;
    }

    /**
     * Stores one page of messages off the main thread, then continues the fetch on the main thread
     * in onPostExecute. It holds the service strongly until it finishes.
     */
    public static class HandleMessageTask extends AsyncTask<Void, Void, Void> {
        public List<AppUser> users;
        public int index;
        public int page;
        public boolean updatesOnly;
        public AppUser user;
        public AppUser defaultUser;
        public JsonObject response;
        public SyncService service;

        public HandleMessageTask(List<AppUser> users, int index, int page, boolean updatesOnly, AppUser user, AppUser defaultUser, JsonObject response, SyncService service) {
            this.users = users;
            this.index = index;
            this.page = page;
            this.updatesOnly = updatesOnly;
            this.user = user;
            this.defaultUser = defaultUser;
            this.response = response;
            this.service = service;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Store the messages in the database
            Messages.handleMultipleMessages(user.userID, response.getAsJsonArray("data"));
            Messages.removeNonExistingMessages(user, user.getUserType(), defaultUser.getUserType());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Notify the UI
            service.broadcastUpdate("UPDATED_MESSAGES");

            // Next page or next user
            if (page < response.get("total").getAsInt() - 1) {
                service.fetchMessages(users, index, page + 1, updatesOnly);
            } else {
                service.onUserFetchDone(users, index, updatesOnly);
            }
        }
    }
}
