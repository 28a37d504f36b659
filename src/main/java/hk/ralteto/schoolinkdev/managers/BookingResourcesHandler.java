/*
 * Passes the booking resources from a server reply to a GetJsonCallback. A reply whose "success"
 * is true gives data.bookingResources, and a false one gives null. A request exception gives
 * onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingResourcesHandler implements APIHttpClient.FutureCallback{
  public final AppManager.GetJsonCallback callback;
  
  public BookingResourcesHandler(AppManager.GetJsonCallback callback) {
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
    try {
      // A missing "success" or "data" key throws here and ends in onError, not onData.
      if (result.get("success").getAsBoolean()) {
        JsonElement resources = result.get("data").getAsJsonObject().get("bookingResources");
        callback.onData(resources);
      } else {
        callback.onData(null);
      } 
    } catch (Exception e) {
      callback.onError(e);
    } 
  }
}
