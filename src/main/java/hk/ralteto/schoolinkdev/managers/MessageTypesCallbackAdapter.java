/*
 * Refreshes the stored message types from a reply and tells an optional UpdateCallback when their
 * count has changed.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MessageTypesCallbackAdapter implements APIHttpClient.FutureCallback {
    public final AppManager.UpdateCallback updateCallback;

    public MessageTypesCallbackAdapter(AppManager.UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    public void onException(int statusCode, Exception ex) {
        ex.printStackTrace();
    }

    public void onGetData(int statusCode, Object response) {
        JsonObject jsonObject = (JsonObject) response;
        JsonArray messageTypes = jsonObject.get("data").getAsJsonArray();
        // The stored count is taken before handleJsonArray runs, so it reflects the old list; 5
        // stored and 6 received fires onUpdateNeeded, while a same-size list with changed entries
        // does not.
        boolean updateNeeded = messageTypes.size() != MessageTypes.getAllMessageTypes().size();
        MessageTypes.handleJsonArray(messageTypes);
        if (updateNeeded && this.updateCallback != null) {
            this.updateCallback.onUpdateNeeded();
        }

    }
}
