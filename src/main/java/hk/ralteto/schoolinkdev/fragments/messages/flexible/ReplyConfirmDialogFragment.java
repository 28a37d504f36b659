/*
 * Builds the dialog that confirms a reply before it is sent. The message is found from the
 * "statusID" argument, and the "questions" and "replyArray" arguments fill an answer summary for
 * messages with reply fields. A password field appears only when confirmation is on for both the
 * customer and the user, and the message type does not enable password validation or no password
 * is stored. The confirm button hands control to confirmListener, which must be set before the
 * tap, and then closes the dialog.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ReplySummaryAdapter;
import hk.ralteto.schoolinkdev.base.BaseDialogFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class ReplyConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Set by the caller. While it is null, confirm only closes the dialog.
     */
    public UIHelpers.ConfirmPasswordInterface confirmListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(getActivity());
        AppUser user = AppUser.getDefaultUser();

        // The argument is looked up as a status id through findByStatus, not as a message id.
        int messageId = getArguments().getInt("statusID");
        Messages message = Messages.findByStatus(messageId);
        MessageTypes messageType = message.getMessageType();

        ArrayList questions = (ArrayList) getArguments().getSerializable("questions");
        JsonArray replyArray = APIHttpClient.parseForJsonArray(getArguments().getString("replyArray"));

        SharedPreferences settings = PreferenceHelper.getSharedPreferences(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;

        EditText passwordText = null;

        // If the customer or the user has reply confirmation switched off, a plain confirm layout
        // is used and no password is asked.
        if(!customerInfo.replyMessageConfirm || !user.isReplyConfirm()) {
            view = inflater.inflate(R.layout.ui_reply_dialog_confirm, null);
        }else {

            String storedPassword = settings.getString("messagePassword", "");
            // With a stored password and validation enabled for the type, the plain confirm layout
            // is used. Otherwise the password field is shown.
            if (!messageType.enablePasswordValidation || storedPassword.equals("")) {
                view = inflater.inflate(R.layout.ui_reply_dialog_password, null);
                TextView section = view.findViewById(R.id.passwordTitle);
                section.setTextColor(UIHelpers.getTopBarTextColor(getActivity()));
                section.setBackgroundColor(UIHelpers.getTopBarColor(getActivity()));
                passwordText = view.findViewById(R.id.password);
                passwordText.setHint(R.string.message_detail_password_confirm_message);
            } else {
                view = inflater.inflate(R.layout.ui_reply_dialog_confirm, null);
            }
        }

        // Both layouts are expected to provide title, cancelButton and confirmButton, because
        // these are looked up whichever layout was inflated.
        TextView section = view.findViewById(R.id.title);
        section.setTextColor(UIHelpers.getTopBarTextColor(getActivity()));
        section.setBackgroundColor(UIHelpers.getTopBarColor(getActivity()));
        // The summary lists each question with its answer from replyArray. Payment display depends
        // on canMakePayment of the message's own user.
        if(message.hasReplyFields() && !message.isSimpleReply) {
            LinearListView listView = view.findViewById(R.id.questionListView);
            AppUser appUser = AppUser.findUser(message.userID);
            ListAdapter adapter = new ReplySummaryAdapter(getActivity(), questions, replyArray, appUser.canMakePayment());
            listView.setAdapter(adapter);
        }

        builder.setView(view);

        final Dialog dialog = builder.create();
        // The title bar is removed before the dialog is first shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
        confirmButton.setBackgroundColor(UIHelpers.getButtonColor(getActivity()));
        confirmButton.setTextColor(UIHelpers.getButtonTextColor(getActivity()));

        // passwordText is reassigned above, so the listener needs this final copy to capture it.
        final EditText finalPasswordText = passwordText;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the password field exists it goes to onPasswordConfirmed. Otherwise run is
                // called, and the dialog closes in every case.
                if (confirmListener != null && finalPasswordText != null) {
                    confirmListener.onPasswordConfirmed(finalPasswordText);
                } else if (confirmListener != null) {
                    confirmListener.run();
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
