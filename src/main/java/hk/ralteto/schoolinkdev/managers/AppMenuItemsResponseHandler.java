/*
 * Stores the app menu items from a reply and reports to a CompletionCallback: onSuccess whenever
 * the reply is read without error, including when success is false and nothing is stored.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AppMenuItemsResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.CompletionCallback completionCallback;

    public AppMenuItemsResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
        this.completionCallback = paramCompletionCallback;
    }

    /**
     * A network failure is printed and completionCallback is told of the failure.
     */
    public void onException(int paramInt, Exception paramException) {
        paramException.printStackTrace();
        this.completionCallback.onFailure();
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        // Any exception while reading, such as a missing "data" or "appMenuItems" key or a null
        // body, turns into onFailure instead of reaching APIHttpClient.
        try {
            if (jsonObject.get("success").getAsBoolean())
                AppMenuItems.handleJsonArray(jsonObject.get("data").getAsJsonObject().get("appMenuItems").getAsJsonArray());
            this.completionCallback.onSuccess();
            return;
        } catch (Exception exception) {
            this.completionCallback.onFailure();
            return;
       }
   }

}
