package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Stores the side menu when the server reports success. A parsing or network exception gives onFailure;
 * otherwise onSuccess, even when success is false.
 */
public class MobileSideMenuResponseHandler implements APIHttpClient.FutureCallback {

    public final AppManager.CompletionCallback completionCallback;

    public MobileSideMenuResponseHandler(AppManager.CompletionCallback paramCompletionCallback) {
        this.completionCallback = paramCompletionCallback;
    }

    /**
     * A network failure is printed and reported to completionCallback as onFailure.
     */
    public void onException(int paramInt, Exception paramException) {
        paramException.printStackTrace();
        this.completionCallback.onFailure();
    }

    public void onGetData(int paramInt, Object paramObject) {
        JsonObject jsonObject = (JsonObject)paramObject;
        try {
            // A missing "success", or a "data" that is not an array, throws and gives onFailure.
            if (jsonObject.get("success").getAsBoolean())
                MobileSideMenu.handleJsonArray(jsonObject.getAsJsonArray("data"));
            // Reached for a false success too, so onSuccess does not mean the menu was stored;
            // nothing is written in that case.
            this.completionCallback.onSuccess();
            return;
        } catch (Exception exception) {
            this.completionCallback.onFailure();
            return;
        }
    }

}
