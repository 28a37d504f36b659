/*
 * Turns a reply into a CompletionCallback outcome and stores pages on the way. With a true success
 * flag the data array is handed to BookingPages.handleMultiplePages and then onSuccess fires. A
 * false flag or a transport exception fires onFailure, and the two cases look the same to the
 * caller.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class BookingPagesResponseHandler implements APIHttpClient.FutureCallback{
  public final AppManager.CompletionCallback callback;
  
  public BookingPagesResponseHandler(AppManager.CompletionCallback callback) {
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
      // Runs before onSuccess so a listener finds the pages already handled. If data is not an
      // array, getAsJsonArray throws and no callback fires.
      BookingPages.handleMultiplePages(result.get("data").getAsJsonArray());
      callback.onSuccess();
    } else {
      callback.onFailure();
    } 
  }
}
