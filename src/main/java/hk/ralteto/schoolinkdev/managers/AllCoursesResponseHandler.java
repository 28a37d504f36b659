/*
 * Handles the reply to the all-courses request: on status 200 with success true it hands the
 * "data" array to Courses.handleJson and then calls onSuccess; any other reply, or a network
 * error, calls onFailure.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class AllCoursesResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.CompletionCallback completionCallback;

    public AllCoursesResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
        this.completionCallback = paramCompletionCallback;
   }

   public void onException(int paramInt, Exception paramException) {
       this.completionCallback.onFailure();
   }

   public void onGetData(int paramInt, Object paramObject) {
       JsonObject jsonObject = (JsonObject)paramObject;
       if (paramInt == 200 && jsonObject != null) {
           if (jsonObject.get("success").getAsBoolean()) {
               // Here the payload is an array, unlike the object the semester handler reads;
               // getAsJsonArray throws if the server sends anything else.
               Courses.handleJson(jsonObject.get("data").getAsJsonArray());
               this.completionCallback.onSuccess();
               return;
           }
           this.completionCallback.onFailure();
           return;
       }
       this.completionCallback.onFailure();
   }


}
