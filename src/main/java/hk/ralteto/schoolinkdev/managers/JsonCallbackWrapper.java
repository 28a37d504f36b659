/*
 * Passes the whole reply object, not just its "data" element, to a GetJsonCallback when success is
 * true, and null when it is false; network exceptions go to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class JsonCallbackWrapper implements APIHttpClient.FutureCallback {

    public final AppManager.GetJsonCallback getJsonCallback;

    public JsonCallbackWrapper(AppManager.GetJsonCallback paramGetJsonCallback) {
        this.getJsonCallback = paramGetJsonCallback;
    }

    public void onException(int paramint, Exception ex) {
        this.getJsonCallback.onError(ex);
    }

    public void onGetData(int paramint, Object paramJsonResult) {
        JsonObject resultJson = (JsonObject)paramJsonResult;
        // Requires a non-null reply with a boolean "success"; the status code is not consulted.
        if (resultJson.get("success").getAsBoolean()) {
            this.getJsonCallback.onData(resultJson);
            return;
        }
        this.getJsonCallback.onData(null);
    }

}
