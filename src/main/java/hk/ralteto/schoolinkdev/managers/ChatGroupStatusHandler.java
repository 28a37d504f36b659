/*
 * Turns a reply into a bare outcome for a CompletionCallback. A true success flag calls onSuccess,
 * while a false flag or a transport exception calls onFailure. Nothing beyond the success flag is
 * read from the body.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class ChatGroupStatusHandler implements APIHttpClient.FutureCallback{
  public final AppManager.CompletionCallback callback;
  
  public ChatGroupStatusHandler(AppManager.CompletionCallback callback) {
    this.callback = callback;
  }
  
  @Override
  public void onException(int requestCode, Exception e) {
    e.printStackTrace();
    callback.onFailure();
  }
  
  @Override
  public void onGetData(int requestCode, Object object) {
    if (((JsonObject) object).get("success").getAsBoolean()) {
      callback.onSuccess();
    } else {
      callback.onFailure();
    } 
  }
}
