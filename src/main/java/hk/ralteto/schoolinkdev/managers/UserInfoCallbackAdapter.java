package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.SyncUserInfoCallback;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Updates the default user from a 200 response. A 404 means the user is gone and forces a logout
 * through SyncService.
 */
public class UserInfoCallbackAdapter implements APIHttpClient.FutureCallback {

    public final AppManager.GetUserInfoCallback getUserInfoCallback;

    public UserInfoCallbackAdapter(AppManager.GetUserInfoCallback getUserInfoCallback2) {
        this.getUserInfoCallback = getUserInfoCallback2;
    }

    public void onException(int statusCode, Exception ex) {
        // The user no longer exists on the server
        if (statusCode == 404) {
            // The cast means this adapter may only be built with a SyncUserInfoCallback callback; any
            // other GetUserInfoCallback throws ClassCastException here.
            ((SyncUserInfoCallback) this.getUserInfoCallback).service.broadcastUpdate("FORCE_LOGOUT");
        }
    }

    public void onGetData(int statusCode, Object response) {
        JsonObject msg = (JsonObject) response;
        if (statusCode == 200) {
            AppUser.updateDefaultUser(msg.getAsJsonObject("data"));
            this.getUserInfoCallback.onSuccess();
        }
    }
}
