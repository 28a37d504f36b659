/*
 * Extracts data.messageQuestions from a reply for a GetJsonCallback: the element goes to onData
 * when success is true, onData(null) follows when it is false, and any exception while reading
 * goes to onError, as do network exceptions.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MessageQuestionsResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.GetJsonCallback getJsonCallback;

    public MessageQuestionsResponseHandler(AppManager.GetJsonCallback paramGetJsonCallback) {
        this.getJsonCallback = paramGetJsonCallback;
   }

   public void onException(int paramInt, Exception paramException) {
       this.getJsonCallback.onError(paramException);
   }

   public void onGetData(int paramInt, Object paramObject) {
       JsonObject jsonObject = (JsonObject)paramObject;
       jsonObject.toString();
       try {
           // When success is false onData(null) is called after this block.
           if (jsonObject.get("success").getAsBoolean()) {
               // If "messageQuestions" is absent, get returns null and onData receives null, not
               // an error.
               JsonElement jsonElement = jsonObject.get("data").getAsJsonObject().get("messageQuestions");
               this.getJsonCallback.onData(jsonElement);
               return;
           }
       } catch (Exception exception) {
           this.getJsonCallback.onError(exception);
           return;
       }
       this.getJsonCallback.onData(null);
   }

}
