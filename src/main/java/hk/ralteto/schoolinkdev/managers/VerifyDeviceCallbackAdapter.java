/*
 * Reports the result of verifying this device to an optional CompletionCallback: onSuccess when
 * success is true, onFailure when it is false.
 */
package hk.ralteto.schoolinkdev.managers;

import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class VerifyDeviceCallbackAdapter implements APIHttpClient.FutureCallback {

   public final AppManager.CompletionCallback completionCallback;

   public VerifyDeviceCallbackAdapter(AppManager.CompletionCallback paramCompletionCallback) {
       this.completionCallback = paramCompletionCallback;
   }

   /**
    * Network failures are logged but never reach completionCallback, so the caller gets no answer
    * then.
    */
   public void onException(int paramInt, Exception paramException) {
       Log.e("SampleAppLog", "Verify UserDevice: failed");
       if (paramException != null)
           paramException.printStackTrace();
   }

   public void onGetData(int paramInt, Object paramObject) {
       JsonObject jsonObject = (JsonObject)paramObject;
       jsonObject.toString();
       // The status code is not checked; only the success flag decides.
       if (jsonObject.get("success").getAsBoolean()) {
           if (this.completionCallback != null)
               this.completionCallback.onSuccess();
           return;
       }
       if (this.completionCallback != null)
           this.completionCallback.onFailure();
   }
}
