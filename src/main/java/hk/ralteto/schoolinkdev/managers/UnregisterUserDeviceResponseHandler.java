/*
 * Handles the reply to unregistering this device from pushes, logging a failure and reporting to
 * an optional CompletionCallback.
 */
package hk.ralteto.schoolinkdev.managers;

import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class UnregisterUserDeviceResponseHandler implements APIHttpClient.FutureCallback {

   public final AppManager.CompletionCallback completionCallback;

   public UnregisterUserDeviceResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
       this.completionCallback = paramCompletionCallback;
   }

   public void onException(int paramInt, Exception paramException) {
       Log.e("SampleAppLog", "UnRegistered UserDevice: failed");
       // onFailure is sent only when an exception object is present and a callback was given.
       if (paramException != null) {
           paramException.printStackTrace();
           if (this.completionCallback != null)
               this.completionCallback.onFailure();
       }
   }

   public void onGetData(int paramInt, Object paramObject) {
       JsonObject jsonObject = (JsonObject)paramObject;
       jsonObject.toString();
       // A refused reply calls neither onSuccess nor onFailure, so a caller waiting on the
       // callback hears nothing.
       if (jsonObject.get("success").getAsBoolean()) {
           if (this.completionCallback != null)
               this.completionCallback.onSuccess();
       }
   }

}
