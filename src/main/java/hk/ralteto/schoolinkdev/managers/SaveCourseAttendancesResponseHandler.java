/*
 * Reports the result of saving attendances: onSuccess only for status 200 with success true,
 * onFailure for a refused reply, another status, a null body or a network exception.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class SaveCourseAttendancesResponseHandler implements APIHttpClient.FutureCallback{

    public final AppManager.CompletionCallback completionCallback;

    public SaveCourseAttendancesResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
        this.completionCallback = paramCompletionCallback;
    }

    public void onException(int paramInt, Exception paramException) {
        // The exception itself is dropped; the caller learns only that saving failed.
        this.completionCallback.onFailure();
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        if (paramInt == 200 && jsonObject != null) {
            if (jsonObject.get("success").getAsBoolean()) {
                this.completionCallback.onSuccess();
                return;
            }
            this.completionCallback.onFailure();
            return;
        }
        this.completionCallback.onFailure();
    }
}
