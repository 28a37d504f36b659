/*
 * Applies a validation reply on the UI thread. It always reports the reply to the owner's
 * passwordInterface. Then it either saves the encoded password and closes the dialog, or shows the
 * failure text.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.SharedPreferences;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;

public class MessagePasswordResultTask implements Runnable {
    public final MessagePasswordValidationCallback callback;
    public final JsonElement element;

    public MessagePasswordResultTask(MessagePasswordValidationCallback callback, JsonElement element) {
        this.callback = callback;
        this.element = element;
    }

    @Override
    public void run() {
        // onValidated runs before the null check, so it also receives null when validation failed.
        this.callback.clickListener.owner.passwordInterface.onValidated(this.element);
        if (this.element != null) {
            SharedPreferences preferences = PreferenceHelper.getSharedPreferences(this.callback.clickListener.owner.activity);
            preferences.edit().putString("messagePassword", APIHelper.encodePassword(this.callback.password)).commit();
            this.callback.clickListener.dialog.dismiss();
            return;
        }
        // On failure the dialog stays open, so the user can try again.
        this.callback.clickListener.resultMessage.setText(this.callback.clickListener.owner.activity.getString(R.string.change_password_failed_message));
    }
}
