/*
 * Builds and shows the password dialog from dialog_enter_password. UIHelpers posts this task with
 * runOnUiThread. The confirm button is wired to a MessagePasswordConfirmListener and the cancel
 * button to a handler here. Later steps reach back through this task for the activity and the
 * passwordInterface callbacks.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;

public class MessagePasswordDialogTask implements Runnable {
    public final Activity activity;
    public final UIHelpers.MessageListTabInputPasswordInterface passwordInterface;

    public MessagePasswordDialogTask(Activity activity, UIHelpers.MessageListTabInputPasswordInterface messageListTabInputPasswordInterface) {
        this.activity = activity;
        this.passwordInterface = messageListTabInputPasswordInterface;
    }

    @Override
    public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity, R.style.AlertDialogTheme);
        // Back presses and outside taps cannot close the dialog. It closes only through the
        // dismiss on a successful validation, or through whatever onCancel does with it.
        alertDialogBuilder.setCancelable(false);
        View dialogLayout = this.activity.getLayoutInflater().inflate(R.layout.dialog_enter_password, null);
        final EditText passwordInput = dialogLayout.findViewById(R.id.password);
        final TextView resultMessage = dialogLayout.findViewById(R.id.resultMessage);
        final Button confirmButton = dialogLayout.findViewById(R.id.confirmButton);
        final Button cancel = dialogLayout.findViewById(R.id.cancel);
        alertDialogBuilder.setView(dialogLayout);
        final AlertDialog dialog = alertDialogBuilder.create();
        confirmButton.setOnClickListener(new MessagePasswordConfirmListener(this, passwordInput, resultMessage, dialog));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling removes any stored message password. It uses commit, so the removal
                // is written before onCancel runs. The dialog is not dismissed here but is handed
                // to onCancel.
                PreferenceHelper.getSharedPreferences(MessagePasswordDialogTask.this.activity).edit().remove("messagePassword").commit();
                MessagePasswordDialogTask.this.passwordInterface.onCancel(dialog);
            }
        });
        dialog.show();
    }
}
