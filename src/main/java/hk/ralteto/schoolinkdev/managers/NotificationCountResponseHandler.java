/*
 * Delivers the payload of a notification-count reply to a GetJsonCallback, and prints network
 * exceptions before forwarding them to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Passes on "data" when success is true; when it is false the caller gets onError with the
 * response.
 */
public class NotificationCountResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.GetJsonCallback getJsonCallback;

    public NotificationCountResponseHandler(AppManager.GetJsonCallback paramGetJsonCallback) {
        this.getJsonCallback = paramGetJsonCallback;
    }

    public void onException(int paramInt, Exception paramException) {
        paramException.printStackTrace();
        this.getJsonCallback.onError(paramException);
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        // The status code is not consulted; any reply with a boolean "success" is judged on that
        // flag alone.
        if (jsonObject.get("success").getAsBoolean()) {
            JsonElement jsonElement = jsonObject.get("data");
            this.getJsonCallback.onData(jsonElement);
        } else {
            // The whole reply becomes the exception message, so {"success":false} gives an
            // Exception with that text for the caller to log or show.
            this.getJsonCallback.onError(new Exception(jsonObject.toString()));
        }
    }

}
