/*
 * Shows a message's detail and, when its type allows replies, up to five reply sections, each a
 * radio list (multiple choice or a number range) or a free-text field. Once message data is
 * loaded, onMessageDataLoaded builds the sections and the expiry line. Then updateReplyState makes
 * them read-only if the user has already replied, the message has expired, or the user may not
 * reply. Send reads each present field in turn, asks for confirmation, posts the answers to
 * /api/replyMessage and, on success, saves them to the stored Messages record and locks the form.
 * The views are bound in onViewCreated, which must run before any of this.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.WeakHashMap;

public class MessageDetailFragment extends BaseMessageDetailFragment implements OnClickListener {

    /**
     * Sections 1 to 5 match the message's reply, reply2 … reply5 fields one to one.
     */
    public LinearLayout replyContainer1;
    public LinearLayout replyContainer2;
    public LinearLayout replyContainer3;
    public LinearLayout replyContainer4;
    public LinearLayout replyContainer5;
    public TextView expiryDateView;
    public Button sendReplyButton;
    public Button viewResultButton;
    public Button viewNonReplyButton;

    /**
     * RadioGroup gives each added child without an id a generated one, which
     * getCheckedRadioButtonId in readReplyValue relies on.
     */
    public void addRadioOption(RadioGroup group, String title) {
        RadioButton radio = new RadioButton(getActivity());
        radio.setText(title);
        radio.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        group.addView(radio);
    }

    /**
     * Shows a saved answer read-only. For radio types every button is disabled and the one whose
     * label equals savedReply is checked, so saved "3" in a 1 to 5 number range checks the third
     * button. If no label matches, none is checked.
     */
    public void fillReplyField(LinearLayout container, String replyType, String savedReply) {
        if (replyType.equals("multipleChoice") || replyType.equals("number")) {
            RadioGroup radioGroup = (RadioGroup) container.findViewById(R.id.replyRadioGroup);
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
                radio.setEnabled(false);
                String value = radio.getText().toString();
                if (value.equals(savedReply)) {
                    radio.setChecked(true);
                }
            }
        } else if (replyType.equals("freeText")) {
            EditText replyField = (EditText) container.findViewById(R.id.replyField);
            replyField.setText(savedReply);
            replyField.setEnabled(false);
        }
    }

    /**
     * The result and non-reply listeners are set here, but updateReplyState decides whether those
     * buttons are visible.
     */
    @Override
    public void onMessageDataLoaded() {
        viewResultButton.setOnClickListener(this);
        viewNonReplyButton.setOnClickListener(this);
        // Homework messages show the expiry line even without reply fields; a missing or empty
        // date hides only the date text.
        if (message.isHomework) {
            UIHelpers.showViewsByTag(containerLayout, "expiry");
            if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
            }
            else {
                expiryDateView.setVisibility(View.GONE);
            }
        }
        // The same expiry handling is repeated, because a non-homework message has not shown the
        // expiry views above.
        if (messageType.replyField && message.hasReplyFields()) {
            UIHelpers.showViewsByTag(containerLayout, "expiry");
            UIHelpers.showViewsByTag(containerLayout, "reply");
            if (message.expiryDate != null && ! message.expiryDate.isEmpty()) {
                expiryDateView.setText(getString(R.string.message_expiry_date) + " " +  message.getExpiryDate(getString(R.string.expiry_date_format)));
            }
            else {
                expiryDateView.setVisibility(View.GONE);
            }
            // Each defined field is built and each undefined one is hidden, so no empty section is
            // left on screen.
            if (message.hasReplyField1()) {
                setupReplySection(replyContainer1, message.replyTitle, message.replyType, message.replyNumberStart, message.replyNumberEnd, message.replyOption1, message.replyOption2, message.replyOption3, message.replyOption4, message.replyOption5);
            }
            else {
                replyContainer1.setVisibility(View.GONE);
            }
            if (message.hasReplyField2()) {
                setupReplySection(replyContainer2, message.reply2Title, message.reply2Type, message.reply2NumberStart, message.reply2NumberEnd, message.reply2Option1, message.reply2Option2, message.reply2Option3, message.reply2Option4, message.reply2Option5);
            }
            else {
                replyContainer2.setVisibility(View.GONE);
            }
            if (message.hasReplyField3()) {
                setupReplySection(replyContainer3, message.reply3Title, message.reply3Type, message.reply3NumberStart, message.reply3NumberEnd, message.reply3Option1, message.reply3Option2, message.reply3Option3, message.reply3Option4, message.reply3Option5);
            }
            else {
                replyContainer3.setVisibility(View.GONE);
            }
            if (message.hasReplyField4()) {
                setupReplySection(replyContainer4, message.reply4Title, message.reply4Type, message.reply4NumberStart, message.reply4NumberEnd, message.reply4Option1, message.reply4Option2, message.reply4Option3, message.reply4Option4, message.reply4Option5);
            }
            else {
                replyContainer4.setVisibility(View.GONE);
            }
            if (message.hasReplyField5()) {
                setupReplySection(replyContainer5, message.reply5Title, message.reply5Type, message.reply5NumberStart, message.reply5NumberEnd, message.reply5Option1, message.reply5Option2, message.reply5Option3, message.reply5Option4, message.reply5Option5);
            }
            else {
                replyContainer5.setVisibility(View.GONE);
            }

        }
        else {
            // Either the type has no reply fields or the message defines none, so every view
            // tagged "reply" is hidden.
            UIHelpers.hideViewsByTag(containerLayout, "reply");
        }
        // Locking must follow building, because fillReplyField looks for the radio buttons that
        // setupReplySection added.
        updateReplyState();
        loadBody();
    }

    /**
     * Returns the checked radio's label or the non-empty text. Otherwise it shows a toast naming
     * the field (radio) or a field error (text) and returns null. Any other reply type also
     * returns null with no prompt, which stops the send.
     */
    public String readReplyValue(LinearLayout container, String replyType, String title) {
        if (replyType.equals("multipleChoice") || replyType.equals("number")) {
            RadioGroup radioGroup = (RadioGroup) container.findViewById(R.id.replyRadioGroup);
            // With nothing checked the id is -1, and findViewById(-1) returns null, giving the
            // toast branch below.
            RadioButton radio = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (radio != null) {
                return radio.getText().toString();
            }
            else {
                UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " " + title);
            }
        } else if (replyType.equals("freeText")) {
            EditText replyField = (EditText) container.findViewById(R.id.replyField);
            // Any non-empty text passes, including only spaces.
            if (replyField.getText().length() > 0) {
                return replyField.getText().toString();
            }
            else {
                replyField.setError(getString(R.string.message_detail_required_field));
            }
        }
        return null;
    }

    /**
     * Runs after the sections are built and again after a successful reply, so the form turns
     * read-only without reloading.
     */
    public void updateReplyState() {
        if (messageType.replyField && message.hasReplyFields()) {
            // Already replied, expired or not allowed: show the answers read-only
            if (message.hasUserReplies() || message.isExpired() || !appUser.canReplyMessage(message.messageTypeID)) {
                if (message.hasReplyField1()) {
                    fillReplyField(replyContainer1, message.replyType, message.userReply);
                }
                if (message.hasReplyField2()) {
                    fillReplyField(replyContainer2, message.reply2Type, message.userReply2);
                }
                if (message.hasReplyField3()) {
                    fillReplyField(replyContainer3, message.reply3Type, message.userReply3);
                }
                if (message.hasReplyField4()) {
                    fillReplyField(replyContainer4, message.reply4Type, message.userReply4);
                }
                if (message.hasReplyField5()) {
                    fillReplyField(replyContainer5, message.reply5Type, message.userReply5);
                }
                // Send is disabled in all three locked cases. An expired message keeps a grey
                // button labelled as expired, unless it was also answered or the user may not
                // reply, which hides it.
                sendReplyButton.setOnClickListener(null);
                sendReplyButton.setEnabled(false);
                if (message.isExpired()) {
                    sendReplyButton.setText(R.string.message_expired);
                    sendReplyButton.setBackgroundColor(0xFFE1E1E1);
                }
                if (message.hasUserReplies() || !appUser.canReplyMessage(message.messageTypeID)) {
                    sendReplyButton.setVisibility(View.GONE);
                }
            }
            // The status buttons depend only on the user's view permission, whether or not the
            // form is locked.
            if (appUser.canViewStatus(message.messageTypeID)) {
                viewResultButton.setVisibility(View.VISIBLE);
                viewNonReplyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills one section from its title, type and options. Radio groups are emptied first, so
     * building again does not duplicate options. A number type adds one radio per integer from
     * start to end inclusive: 1 and 5 give "1" to "5", and a start above the end adds none. Free
     * text only hides the radio views. Send gets its listener here, so only when at least one
     * section is built.
     */
    public void setupReplySection(LinearLayout container, String title, String replyType, int replyNumberStart, int replyNumberEnd, String replyOption1, String replyOption2, String replyOption3, String replyOption4, String replyOption5) {
        TextView titleView = (TextView) container.findViewById(R.id.replyTitle);
        titleView.setText(title);
        sendReplyButton.setOnClickListener(this);
        if (replyType.equals("multipleChoice")) {
            UIHelpers.hideViewsByTag(container, "reply_text");
            RadioGroup replyRadioGroup = (RadioGroup) container.findViewById(R.id.replyRadioGroup);
            replyRadioGroup.removeAllViews();
            // An empty string marks an unused option slot; each option must be non-null for equals
            // to be called.
            if (!replyOption1.equals("")) {
                addRadioOption(replyRadioGroup, replyOption1);
            }
            if (!replyOption2.equals("")) {
                addRadioOption(replyRadioGroup, replyOption2);
            }
            if (!replyOption3.equals("")) {
                addRadioOption(replyRadioGroup, replyOption3);
            }
            if (!replyOption4.equals("")) {
                addRadioOption(replyRadioGroup, replyOption4);
            }
            if (!replyOption5.equals("")) {
                addRadioOption(replyRadioGroup, replyOption5);
            }
        } else if (replyType.equals("freeText")) {
            UIHelpers.hideViewsByTag(container, "reply_radio");
        } else if (replyType.equals("number")) {
            UIHelpers.hideViewsByTag(container, "reply_text");
            RadioGroup replyRadioGroup = (RadioGroup) container.findViewById(R.id.replyRadioGroup);
            replyRadioGroup.removeAllViews();
            for (int i = replyNumberStart; i <= replyNumberEnd; i++) {
                addRadioOption(replyRadioGroup, Integer.toString(i));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.viewResultButton) {
            Fragment fragment = new ViewResultFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        } else if (id == R.id.sendReplyButton) {
            // Final so the confirmation callbacks can capture them; fields the message lacks are
            // sent as "".
            final String replyAnswer1, replyAnswer2, replyAnswer3, replyAnswer4, replyAnswer5;
            if (message.hasReplyField1()) {
                replyAnswer1 = readReplyValue(replyContainer1, message.replyType, message.replyTitle);
                // Stops at the first unanswered field, so later fields are neither checked nor
                // prompted until this one is filled.
                if (replyAnswer1 == null) return;
            } else {
                replyAnswer1 = "";
            }
            if (message.hasReplyField2()) {
                replyAnswer2 = readReplyValue(replyContainer2, message.reply2Type, message.reply2Title);
                if (replyAnswer2 == null) return;
            } else {
                replyAnswer2 = "";
            }
            if (message.hasReplyField3()) {
                replyAnswer3 = readReplyValue(replyContainer3, message.reply3Type, message.reply3Title);
                if (replyAnswer3 == null) return;
            } else {
                replyAnswer3 = "";
            }
            if (message.hasReplyField4()) {
                replyAnswer4 = readReplyValue(replyContainer4, message.reply4Type, message.reply4Title);
                if (replyAnswer4 == null) return;
            } else {
                replyAnswer4 = "";
            }
            if (message.hasReplyField5()) {
                replyAnswer5 = readReplyValue(replyContainer5, message.reply5Type, message.reply5Title);
                if (replyAnswer5 == null) return;
            } else {
                replyAnswer5 = "";
            }

            // run is the plain-confirm path and sends with no password; onPasswordConfirmed gets
            // the password field in the password path.
            UIHelpers.ConfirmPasswordInterface listener = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onPasswordConfirmed(null);
                }

                @Override
                public void onPasswordConfirmed(final EditText passwordField) {
                    showProgress();
                    // Form fields for the post; the IDs are sent as decimal strings.
                    WeakHashMap<String, String> attributes = new WeakHashMap<String, String>();
                    attributes.put("statusID", Integer.toString(message.statusID));
                    attributes.put("messageID", Integer.toString(message.messageID));
                    attributes.put("userID", Integer.toString(appUser.userID));
                    attributes.put("userReply", replyAnswer1);
                    attributes.put("userReply2", replyAnswer2);
                    attributes.put("userReply3", replyAnswer3);
                    attributes.put("userReply4", replyAnswer4);
                    attributes.put("userReply5", replyAnswer5);
                    if (passwordField != null) {
                        // The password is encoded by APIHelper before sending, and the keyboard is
                        // then closed.
                        attributes.put("password", APIHelper.encodePassword(passwordField.getText().toString()));

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    }
                    APIHttpClient.post("/api/replyMessage", attributes,
                            new APIHttpClient.FutureCallback() {
                                @Override
                                public void onException(final int responseCode, final Exception e) {
                                    // The progress indicator is hidden on the UI thread whatever
                                    // the outcome.
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            hideProgress();
                                        }
                                    });
                                    // With no exception, only the progress indicator is hidden and
                                    // no dialog appears.
                                    if (e == null) return;

                                    // 403 shows the reply error, 400 the missing-answer message,
                                    // and any other code a network error.
                                    if (responseCode == 403) {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                                                R.string.message_reply_error_message, null);
                                    } else if (responseCode == 400) {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title,
                                                R.string.message_reply_missing_answer_message, null);
                                    } else {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                                                R.string.network_error_message, null);
                                    }

                                    e.printStackTrace();
                                }

                                @Override
                                public void onGetData(final int responseCode, final Object data) {
                                    final JsonObject response = (JsonObject) data;
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run(){
                                            hideProgress();
                                        }
                                    });
                                    // A non-200 code gives a network error; 200 with "success"
                                    // false gives the reply error.
                                    if (responseCode != 200) {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title,
                                                R.string.network_error_message, null);
                                    } else if (response.get("success").getAsBoolean()) {
                                        // Reloads the stored record by message and user ID, writes
                                        // all five answers and saves it. The fragment then holds
                                        // this record, so the following updateReplyState sees the
                                        // new answers. If no record is found, the fragment keeps
                                        // its old message object.
                                        Messages message = Messages.findMessage(MessageDetailFragment.this.message.messageID, MessageDetailFragment.this.message.userID);
                                        if (message != null) {
                                            message.userReply = replyAnswer1;
                                            message.userReply2 = replyAnswer2;
                                            message.userReply3 = replyAnswer3;
                                            message.userReply4 = replyAnswer4;
                                            message.userReply5 = replyAnswer5;
                                            message.save();
                                            MessageDetailFragment.this.message = message;
                                        }
                                        // On the UI thread the message list is refetched through
                                        // MainActivity, so the host activity must be a
                                        // MainActivity, and then the form is locked.
                                        runOnUiThread(new Runnable(){
                                            @Override
                                            public void run(){
                                                ((MainActivity) getActivity()).fetchMessages(true);
                                                updateReplyState();
                                            }
                                        });
                                    } else {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title,
                                                R.string.message_reply_error_message, null);
                                    }
                                }   //end of onGetData
                            });
                }
            };  //end of ConfirmPasswordInterface

            // A password is asked for only when both the customer setting and the user's setting
            // require it; otherwise a plain confirm dialog calls run.
            if (customerInfo.replyMessageConfirm
                    && appUser.isReplyConfirm()) {
                UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
                        R.string.message_detail_password_confirm_message, listener);
            } else {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title,
                        R.string.message_detail_confirm_message, listener);
            }
        } else if (id == R.id.viewNonReplyButton) {
            // Opens the non-reply list for this message, the same way as the result button.
            Fragment fragment = new ViewNonReplyFragment();
            Bundle args = new Bundle();
            args.putInt("messageID", message.messageID);
            fragment.setArguments(args);
            pushFragment(fragment);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        // Inflated with no parent, so the root's layout parameters from XML are not applied.
        View contentView = inflater.inflate(R.layout.fragment_detail, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState){
        super.onViewCreated(contentView, savedInstanceState);

        // Bound here so onMessageDataLoaded and updateReplyState find every view set.
        replyContainer1 = (LinearLayout) contentView.findViewById(R.id.replyContainer1);
        replyContainer2 = (LinearLayout) contentView.findViewById(R.id.replyContainer2);
        replyContainer3 = (LinearLayout) contentView.findViewById(R.id.replyContainer3);
        replyContainer4 = (LinearLayout) contentView.findViewById(R.id.replyContainer4);
        replyContainer5 = (LinearLayout) contentView.findViewById(R.id.replyContainer5);
        expiryDateView = (TextView) contentView.findViewById(R.id.expiryDate);
        viewResultButton = (Button) contentView.findViewById(R.id.viewResultButton);
        viewNonReplyButton = (Button) contentView.findViewById(R.id.viewNonReplyButton);
        sendReplyButton = (Button)contentView.findViewById(R.id.sendReplyButton);
        UIHelpers.setButtonStyle(sendReplyButton, getContext());

    }


    @Override
    public void showPasswordInputDialog() {

        // Cancelling closes the dialog and replaces this screen with MainFragment; run and
        // onValidated do nothing here.
        UIHelpers.MessageListTabInputPasswordInterface inputListener = new UIHelpers.MessageListTabInputPasswordInterface() {

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                switchFragment(new MainFragment());
            }

            @Override
            public void run() {

            }

            @Override
            public void onValidated(JsonElement response) {

            }
        };

        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), inputListener);
    }
}
