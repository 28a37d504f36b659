/*
 * Relays a teacher attendance-report reply to a GetJsonCallback: data on status 200 with success
 * true, onData(null) for a refused reply, another status or a null body, and onError for network
 * exceptions.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class TeacherAttendanceReportResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.GetJsonCallback getJsonCallback;

    public TeacherAttendanceReportResponseHandler(AppManager.GetJsonCallback paramGetJsonCallback) {
        this.getJsonCallback = paramGetJsonCallback;
    }

    public void onException(int paramInt, Exception paramException) {
        this.getJsonCallback.onError(paramException);
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        // A caller sees null in onData for every server-side refusal, so only onError means the
        // request got no answer.
        if (paramInt == 200 && jsonObject != null) {
            if (jsonObject.get("success").getAsBoolean()) {
                this.getJsonCallback.onData(jsonObject.get("data"));
                return;
            }
            this.getJsonCallback.onData(null);
            return;
        }
        this.getJsonCallback.onData(null);
    }

}
