/*
 * Extracts data.messageReplies for a GetJsonCallback; an exception anywhere in reading the reply,
 * including a missing "success" or a "data" that is not an object, becomes onError, while a
 * refused reply becomes onData(null).
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MessageRepliesResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.GetJsonCallback getJsonCallback;

    public MessageRepliesResponseHandler(AppManager.GetJsonCallback paramGetJsonCallback) {
        this.getJsonCallback = paramGetJsonCallback;
    }

    public void onException(int paramInt, Exception paramException) {
        this.getJsonCallback.onError(paramException);
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        jsonObject.toString();
        try {
            if (jsonObject.get("success").getAsBoolean()) {
                // getAsJsonObject throws IllegalStateException when "data" is not an object, and
                // the catch passes it to onError.
                JsonElement jsonElement = jsonObject.get("data").getAsJsonObject().get("messageReplies");
                this.getJsonCallback.onData(jsonElement);
                return;
            }
            this.getJsonCallback.onData(null);
            return;
        } catch (Exception exception) {
            this.getJsonCallback.onError(exception);
            return;
        }
   }
}
