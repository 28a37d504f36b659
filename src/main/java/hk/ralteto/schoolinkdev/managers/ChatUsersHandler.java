/*
 * Stores the chat users from a successful reply through ChatUsers.handleJSONArray, then calls
 * onSuccess whether or not the server reported success. Only a transport exception leads to
 * onFailure, and a data field that is not an array throws before onSuccess.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class ChatUsersHandler implements APIHttpClient.FutureCallback{
  public final AppManager.CompletionCallback callback;
  
  public ChatUsersHandler(AppManager.CompletionCallback callback) {
    this.callback = callback;
  }
  
  @Override
  public void onException(int requestCode, Exception e) {
    e.printStackTrace();
    callback.onFailure();
  }
  
  @Override
  public void onGetData(int requestCode, Object object) {
    JsonObject result = (JsonObject) object;
    if (result.get("success").getAsBoolean()) {
      ChatUsers.handleJSONArray(result.get("data").getAsJsonArray());
    }
    callback.onSuccess();
  }
}
