/*
 * Reports to no caller: it turns a reply into a string and prints any network exception's stack
 * trace.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class LastLoginTimeCallback implements APIHttpClient.FutureCallback {
   public void logResponse(JsonObject paramJsonObject) {
       paramJsonObject.toString();
   }

   public void onException(int paramInt, Exception paramException) {
       if (paramException != null)
           paramException.printStackTrace();
   }

   public void onGetData(int paramInt, Object paramObject) {
       // The reply must be a JsonObject, or the cast throws.
       logResponse((JsonObject)paramObject);
   }


}
