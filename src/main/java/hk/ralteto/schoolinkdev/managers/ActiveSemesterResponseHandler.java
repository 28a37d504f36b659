/*
 * Turns the reply to the active-semester request into a yes or no answer for an
 * AppManager.CompletionCallback, storing the semester data through CourseSemesters.handleJson
 * before it reports success.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class ActiveSemesterResponseHandler implements APIHttpClient.FutureCallback {

   /**
    * onSuccess comes only after the semester data is stored; a network error, a status other than
    * 200, a null body or success false each give onFailure.
    */
   public final AppManager.CompletionCallback completionCallback;

   public ActiveSemesterResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
       this.completionCallback = paramCompletionCallback;
   }

    public void onException(int paramInt, Exception paramException) {
        this.completionCallback.onFailure();
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        if (paramInt == 200 && jsonObject != null) {
            if (jsonObject.get("success").getAsBoolean()) {
                CourseSemesters.handleJson(jsonObject.get("data").getAsJsonObject());
                this.completionCallback.onSuccess();
                return;
            }
            this.completionCallback.onFailure();
            return;
        }
        this.completionCallback.onFailure();
    }
}
