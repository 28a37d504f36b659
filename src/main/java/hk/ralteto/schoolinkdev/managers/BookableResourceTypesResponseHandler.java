/*
 * Relays a JSON reply to a GetJsonCallback. A true success flag sends the data element to onData,
 * a false flag sends null, and a transport exception goes to onError after its stack trace is
 * printed.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookableResourceTypesResponseHandler implements APIHttpClient.FutureCallback{
  public final AppManager.GetJsonCallback callback;
  
  public BookableResourceTypesResponseHandler(AppManager.GetJsonCallback callback) {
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
    // Any exception inside the try is reported through onError, including a missing success field
    // or one thrown by callback.onData itself.
    try {
      if (result.get("success").getAsBoolean()) {
        callback.onData(result.get("data"));
      } else {
        callback.onData(null);
      }
    } catch (Exception e) {
      callback.onError(e);
    } 
  }
}
