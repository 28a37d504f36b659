/*
 * Hands the whole JSON object, success flag included, straight to onData without checking it, so
 * the callback must inspect success itself. Only a transport exception goes to onError.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class SaveBookingRequestsHandler implements APIHttpClient.FutureCallback{
  public final AppManager.GetJsonCallback callback;
  
  public SaveBookingRequestsHandler(AppManager.GetJsonCallback callback) {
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
    callback.onData(result);
  }
}
