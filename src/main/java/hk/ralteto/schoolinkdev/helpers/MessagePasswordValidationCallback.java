/*
 * Receives the validation response and passes it, with the typed password, to
 * MessagePasswordResultTask on the activity's UI thread, because that task touches views and
 * preferences.
 */
package hk.ralteto.schoolinkdev.helpers;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.managers.AppManager;

public class MessagePasswordValidationCallback implements AppManager.GetJsonCallback {
    public final MessagePasswordConfirmListener clickListener;
    public final String password;

    public MessagePasswordValidationCallback(MessagePasswordConfirmListener clickListener, String str) {
        this.clickListener = clickListener;
        this.password = str;
    }

    @Override
    public void onError(Exception exception) {
        // Errors are only logged, and the dialog stays open with no message shown.
        exception.printStackTrace();
    }

    @Override
    public void onData(JsonElement jsonElement) {
        clickListener.owner.activity.runOnUiThread(new MessagePasswordResultTask(this, jsonElement));
    }
}
