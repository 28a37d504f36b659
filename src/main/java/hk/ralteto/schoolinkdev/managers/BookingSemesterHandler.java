/*
 * Unwraps a reply for a GetJsonCallback. A true success flag delivers the data element through
 * onData, a false flag delivers onData(null), and a transport exception goes to onError. The body
 * must be a JsonObject that carries success.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingSemesterHandler implements APIHttpClient.FutureCallback{
  public final AppManager.GetJsonCallback callback;
  
  public BookingSemesterHandler(AppManager.GetJsonCallback callback) {
    this.callback = callback;
  }
  
  @Override
  public void onException(int requestCode, Exception e) {
    e.printStackTrace();
    callback.onError(e);
  }
  
  @Override
  public void onGetData(int requestCode, Object object) {
    JsonObject result = (JsonObject) object;
    if (result.get("success").getAsBoolean()) {
      callback.onData(result.get("data"));
    } else {
      callback.onData(null);
    } 
  }
}
