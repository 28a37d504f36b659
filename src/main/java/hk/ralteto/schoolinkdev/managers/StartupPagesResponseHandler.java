/*
 * Stores startup pages from a reply and tells an optional CompletionCallback; when the callback is
 * null the pages are still stored.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class StartupPagesResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.CompletionCallback completionCallback;

    public StartupPagesResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
        this.completionCallback = paramCompletionCallback;
   }

    public void onException(int paramInt, Exception paramException) {
        paramException.printStackTrace();
        if (this.completionCallback != null)
            this.completionCallback.onFailure();
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        // Pages are stored only on status 200, but onSuccess follows any reply; only a network
        // exception gives onFailure.
        if (paramInt == 200)
            StartupPage.handleMultiplePages(jsonObject.get("data").getAsJsonArray());
        if (this.completionCallback != null)
            this.completionCallback.onSuccess();
   }

}
