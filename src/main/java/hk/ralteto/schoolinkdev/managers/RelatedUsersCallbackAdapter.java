/*
 * Refreshes the stored related users from a reply, then reports to two callbacks: UpdateCallback
 * when the number of related users changed, and CompletionCallback once the reply is stored.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public  class RelatedUsersCallbackAdapter implements APIHttpClient.FutureCallback {

    public final AppManager.CompletionCallback completionCallback;
    public final AppManager.UpdateCallback updateCallback;

    public RelatedUsersCallbackAdapter(AppManager.CompletionCallback completionCallback2, AppManager.UpdateCallback updateCallback2) {
        this.completionCallback = completionCallback2;
        this.updateCallback = updateCallback2;
    }

    public void onException(int statusCode, Exception ex) {
        ex.printStackTrace();

        this.completionCallback.onFailure();
    }

    public void onGetData(int statusCode, Object response) {
        JsonObject jsonObject = (JsonObject) response;

        JsonArray jsonArray = jsonObject.getAsJsonArray("data");
        // Counted before AppUser.handleJSONArray stores the reply, so the comparison is old
        // against new; 2 stored and 3 received calls onUpdateNeeded before onSuccess.
        boolean updateNeeded = jsonArray.size() != AppUser.getRelatedUsers().size();

        AppUser.handleJSONArray(jsonArray);

        if (updateNeeded) {
            this.updateCallback.onUpdateNeeded();
        }

        this.completionCallback.onSuccess();
    }

}
