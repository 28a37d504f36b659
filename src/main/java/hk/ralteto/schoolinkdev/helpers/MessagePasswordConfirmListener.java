/*
 * Handles the confirm button of the message password dialog. It reads the typed password and
 * clears the field, then posts the user ID and the encoded password to the validation endpoint.
 * The reply goes to a MessagePasswordValidationCallback, which keeps this listener so that later
 * steps can reach the dialog, its message view and the owning task.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.managers.JsonCallbackWrapper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

public class MessagePasswordConfirmListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final MessagePasswordDialogTask owner;
    public final EditText passwordInput;
    public final TextView resultMessage;

    public MessagePasswordConfirmListener(MessagePasswordDialogTask owner, EditText editText, TextView textView, AlertDialog alertDialog) {
        this.owner = owner;
        this.passwordInput = editText;
        this.resultMessage = textView;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        if (this.passwordInput != null && this.resultMessage != null && this.dialog != null) {
            String password = this.passwordInput.getText().toString();
            this.passwordInput.setText("");
            // An empty entry sends no request and leaves the dialog open with no message, though
            // the field has already been cleared.
            if (!password.equals("")) {
                int userID = AppUser.getDefaultUser().userID;
                MessagePasswordValidationCallback callback = new MessagePasswordValidationCallback(this, password);
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("userID", Integer.toString(userID));
                builder.add("password", APIHelper.encodePassword(password));
                APIHttpClient.post("/api/validatePassword", builder.build(), new JsonCallbackWrapper(callback));
            }
        }
    }
}
