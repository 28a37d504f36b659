/*
 * Shows a message whose reply is either a form of questions or a single read button, loads the
 * form's questions and the user's earlier replies, and sends the reply to the server. The base
 * class loads the message and then calls onMessageDataLoaded, which picks one of three paths: hand
 * off to MessageDetailFragment, build the question form through loadQuestions, or set up the
 * simple read button. loadQuestions chains two REST requests, questions first and then replies,
 * and builds the QuestionAdapter on the UI thread. onClick checks and packs the form answers,
 * works out whether a payment item was picked, and posts the reply once the user confirms in a
 * dialog. Answers not yet sent are kept through a pause (savedReplyValues) and through saved
 * instance state ("replyValues"), and are put back when the adapter is built again.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import support.common.callback.notifier.CallbackNotifier;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.QuestionAdapter;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewNonReplyFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The view fields are set in onViewCreated and must exist before onMessageDataLoaded or the load
 * callbacks touch them. The question and reply lists are filled only by loadQuestions.
 */
public class FlexibleMessageDetailFragment extends BaseMessageDetailFragment {
    /**
     * Expiry label of the question form. readExpiryDateView is the one shown on the simple
     * read-button path.
     */
    public TextView expiryDateView;
    public TextView readExpiryDateView;

    public LinearListView questionList;
    public Button sendReplyButton;
    public Button viewNonReplyButton;
    public Button viewResultButton;
    public Button readButton;

    /**
     * Rebuilt on each successful questions response, in the server's questionNumber order. onClick
     * walks it to check answers and passes it to the confirm dialog.
     */
    public ArrayList<MessageQuestions> questions;
    /**
     * The user's earlier replies, sorted by questionID. They are passed to the adapter so a form
     * that was already answered shows those answers.
     */
    public ArrayList<MessageReplies> replies;

    public QuestionAdapter questionAdapter;

    /**
     * Bundle from onActivityCreated, null on first creation. It is used once when the adapter is
     * built and is then cleared, so a later reload cannot bring back stale answers.
     */
    public Bundle savedState = null;
    public SharedPreferences preferences;
    /**
     * Snapshot taken in onPause. It is put on the adapter after savedState, so it wins when both
     * are present.
     */
    public HashMap<Integer, String> savedReplyValues;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout is not attached to or sized by the
        // container at inflate time, which is why the lint warning is suppressed.
        return inflater.inflate(R.layout.fragment_flexible_detail, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter exists only after both load requests have finished. Before that there are no
        // answers to save, so the key is left out.
        if (questionAdapter != null) {
            outState.putSerializable("replyValues", questionAdapter.replyValues);
        }
        if (message != null) {
            // Written only once the message has been loaded.
            outState.putInt("messageTypeID", message.messageTypeID);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups must run before any load callback, since those callbacks change these
        // views directly.
        expiryDateView = (TextView) view.findViewById(R.id.expiryDate);
        readExpiryDateView = (TextView) view.findViewById(R.id.readExpiryDate);

        questionList = (LinearListView) view.findViewById(R.id.questionListView);
        sendReplyButton = (Button) view.findViewById(R.id.sendReplyButton);
        viewNonReplyButton = (Button) view.findViewById(R.id.viewNonReplyButton);
        viewResultButton = (Button) view.findViewById(R.id.viewResultButton);
        readButton = (Button) view.findViewById(R.id.readButton);

        //setup button styles
        UIHelpers.setButtonStyle(sendReplyButton, getContext());
        // Only the send and read buttons get the shared style. The two status buttons keep their
        // look from the layout.
        UIHelpers.setButtonStyle(readButton, getContext());

    }

    @Override
    public void showPasswordInputDialog() {
        // run and onValidated are empty here, so only cancelling has an effect: it closes the
        // dialog and replaces this screen with MainFragment.
        UIHelpers.MessageListTabInputPasswordInterface listener = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() { }

            @Override
            public void onValidated(JsonElement jObject) {
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                switchFragment(new MainFragment());
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), listener);
    }

    @Override
    public void onResume() {
        // Adds nothing to the base resume.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a reference to the adapter's own map, not a copy, so it holds the answers as they
        // stand when the rebuilt adapter receives them.
        if (questionAdapter != null)
            savedReplyValues = questionAdapter.replyValues;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept so the answers saved in onSaveInstanceState can be restored once the questions have
        // loaded again.
        this.savedState = savedInstanceState;
        // The preferences hold the saved message password that both reply paths may send.
        preferences = PreferenceHelper.getSharedPreferences(getActivity());
    }

    @Override
    public void onMessageDataLoaded() {
        // Messages without flexible reply are passed to MessageDetailFragment with the same
        // arguments, so that fragment loads the same message.
        if (message.isFlexibleReply) {
            loadBody();
            //check if questions have been setup
            if (message.hasReplyFields()) {
                // The counter starts at zero, so a fresh load gets the full run of retries.
                loadQuestions(0);
                showStatusButtons();
            } else {
                showStatusButtons();
                // The read button is set up only when the user may reply and the message is a
                // simple reply. Otherwise just the body and the status buttons are shown.
                if (appUser.canReplyMessage(message.messageTypeID)) {
                    if (message.isSimpleReply) {
                        if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                            readExpiryDateView.setVisibility(View.VISIBLE);
                            // Text is the expiry label, a space, then the date in the format from
                            // resources.
                            readExpiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                        } else {
                            readExpiryDateView.setVisibility(View.GONE);
                        }
                        // Expiry blocks only a user who has not yet replied. Someone who already
                        // replied falls through to the else branch and sees a faded "replied"
                        // button even after the deadline.
                        if (!message.hasSimpleReplied() && message.isActualExpired()) {
                            readButton.setText(R.string.message_expired);
                            readButton.setBackgroundColor(0xffe1e1e1);
                            readButton.setVisibility(View.VISIBLE);
                            readButton.setEnabled(false);
                            readButton.setOnClickListener(null);
                        } else {
                            readButton.setEnabled(true);
                            readButton.setVisibility(View.VISIBLE);
                            // The simple-reply name is set first and then replaced with the
                            // "replied" text when a reply already exists.
                            readButton.setText(messageType.getSimpleReplyName());
                            if (!message.hasSimpleReplied()) {
                                readButton.setOnClickListener(this);
                            } else {
                                readButton.setText(R.string.message_item_replied);
                                readButton.setAlpha(0.3f);
                                readButton.setOnClickListener(null);
                            }
                        }
                    }
                }
            }
        } else {
            Fragment fragment = new MessageDetailFragment();
            fragment.setArguments(getArguments());
            switchFragment(fragment);
        }
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first for every click. Only the ids below are handled here.
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.viewResultButton) {
            Fragment fragment = new ViewResultFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("messageID", message.messageID);
            fragment.setArguments(bundle);
            pushFragment(fragment);

        } else if (id == R.id.sendReplyButton) {
            // Answers are keyed by questionNumber, the same key used in the loop below.
            HashMap<Integer, String> values = questionAdapter.replyValues;
            // Stops at the first question with an empty answer and names it in a toast. Single-
            // and multiple-choice questions ask the user to select options, and all others ask for
            // an answer. Nothing is sent in that case.
            for (MessageQuestions question : questions) {
                String value = values.get(question.questionNumber);
                if (value.isEmpty()) {
                    if (question.getQuestionType() == MessageQuestions.QuestionType.singleChoice || question.getQuestionType() == MessageQuestions.QuestionType.multipleChoice) {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_select_options) + " \"" + question.questionTitle + "\"");
                    } else {
                        UIHelpers.showToast(getActivity(), getActivity().getString(R.string.message_detail_answer_question) + " \"" + question.questionTitle + "\"");
                    }
                    return;
                }
            }
            // Builds one object per answer. For example, {1:"Yes", 2:"A--;;--B"} becomes two
            // objects, each holding the questionID the adapter maps to that question number and
            // the answer text unchanged.
            final JsonArray replyArray = new JsonArray();
            for (Map.Entry<Integer, String> value : values.entrySet()) {
                JsonObject object = new JsonObject();
                object.addProperty("questionID", questionAdapter.questionIds.get(value.getKey()));
                object.addProperty("replyValue",value.getValue());
                replyArray.add(object);
            }

            // a reply that selects a payment item has to be sent as a payment reply;
            // multiple choice answers are joined with "--;;--"
            boolean needPayment = false;
            // Payment items are looked for only when the message's user can make payments.
            // Otherwise the plain reply endpoint is always used.
            if (AppUser.findUser(message.userID).canMakePayment()) {
                for (Map.Entry<Integer, String> value : values.entrySet()) {
                    // The position is the question number minus one, so numbers must start at 1
                    // and match adapter order. Question 3, for example, is read from position 2.
                    MessageQuestions question = (MessageQuestions) questionAdapter.getItem(value.getKey() - 1);
                    String v = value.getValue();
                    if (v != null) {
                        if (question.getQuestionType().equals(MessageQuestions.QuestionType.multipleChoice)) {
                            // For example, "A--;;--B" is checked as "A" and then "B", and the
                            // first payment item found sets the flag.
                            String v_arr[] = v.split("--;;--");
                            for (String vv : v_arr) {
                                if (question.hasPaymentItem(vv)) {
                                    needPayment = true;
                                    break;
                                }
                            }
                            // Leaves the outer loop as well, since one payment item is enough.
                            if (needPayment) break;
                        } else {
                            if (question.hasPaymentItem(v)) {
                                needPayment = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Copied into a final local so the anonymous listener and callbacks below can read it.
            final boolean paymentRequired = needPayment;

            // run() forwards with a null field, so confirming without a password and confirming
            // with one share one request builder.
            UIHelpers.ConfirmPasswordInterface confirmListener = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onPasswordConfirmed(null);
                }

                @Override
                public void onPasswordConfirmed(EditText passwordField) {
                    // Progress is shown before the post, and each outcome below hides it on the UI
                    // thread.
                    showProgress(false);
                    WeakHashMap<String, String> params = new WeakHashMap<>();
                    params.put("statusID", Integer.toString(message.statusID));
                    params.put("messageID", Integer.toString(message.messageID));
                    params.put("userID", Integer.toString(appUser.userID));
                    // userReply and messageReplies are sent only on the form path. The read-button
                    // path sends neither.
                    params.put("userReply", "1");
                    params.put("messageReplies", replyArray.toString());

                    // A typed password is encoded and takes priority. A saved one is sent only
                    // when the message type enables password validation and the value is not
                    // empty. With neither, no password parameter is sent.
                    String savedPassword = preferences.getString("messagePassword", "");
                    if(passwordField != null){
                        params.put("password", APIHelper.encodePassword(passwordField.getText().toString()));
                        UIHelpers.hideKeyboard(getContext(), passwordField.getWindowToken());
                    }else if(messageType.enablePasswordValidation && !savedPassword.equals("")){
                        params.put("password", savedPassword);
                    }


                    // Picked from the flag worked out before the confirm dialog, so it matches the
                    // answers shown in that dialog.
                    String URL = paymentRequired? "/api/createPaymentReply": "/api/replyMessage";
                    APIHttpClient.post(URL, params, new APIHttpClient.FutureCallback() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onGetData(int responseCode, Object response) {
                            // The response is cast before the code is checked. The success flag is
                            // read only on a 200 response.
                            JsonObject result = (JsonObject) response;
                            // The network callback is not assumed to be on the UI thread, so view
                            // work is posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            // Three outcomes: a non-200 code shows a network error, a true success
                            // flag counts as success, and anything else shows a reply error. Each
                            // one sends a ReplyResult event with value 1 or 0.
                            if (responseCode != 200) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            } else if (result.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(1).build());
                                // A reply with a payment item opens the payment web page instead
                                // of the success dialog, so onReplySent is not called on that
                                // path.
                                if (paymentRequired) {
                                    MessagePaymentWebFragment fragment = MessagePaymentWebFragment.newInstance(message);
                                    pushFragment(fragment);
                                } else {
                                    // When modifyBeforeDeadline is set, the alternative success
                                    // text is used.
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, message.modifyBeforeDeadline? R.string.message_reply_success_message2: R.string.message_reply_success_message,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                onReplySent();
                                            }
                                        }
                                    );
                                }
                            } else {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }

                        @Override
                        public void onException(final int errorStatus, Exception exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            // Dialogs appear only when an exception is passed in: 403 shows a
                            // reply error, 400 shows a missing-answer message, and any other
                            // status shows a network error. The failed Reply event below is sent
                            // either way.
                            if (exception != null) {
                                if (errorStatus == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (errorStatus == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                exception.printStackTrace();
                            }
                            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "Reply").setValue(0).build());
                        }
                    });
                }
            };

            // The confirm dialog receives the packed reply, the status id and the questions so it
            // can show what will be sent. Confirming there calls confirmListener.
            Bundle bundle = new Bundle();
            bundle.putString("replyArray", replyArray.toString());
            bundle.putInt("statusID", message.statusID);
            bundle.putSerializable("questions", questions);
            ReplyConfirmDialogFragment fragment = new ReplyConfirmDialogFragment();
            fragment.setArguments(bundle);
            // The listener is set on a field rather than passed in the bundle, so it is not
            // restored if the dialog is recreated.
            fragment.confirmListener = confirmListener;
            fragment.show(getFragmentManager(), "ReplyConfirmDialogFragment");

        } else if (id == R.id.viewNonReplyButton) {
            Fragment fragment = new ViewNonReplyFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("messageID", message.messageID);
            fragment.setArguments(bundle);
            pushFragment(fragment);
        } else if (id == R.id.readButton) {
            // Same shape as the form listener but without answers, and it always posts to the
            // plain reply endpoint.
            UIHelpers.ConfirmPasswordInterface confirmListener = new UIHelpers.ConfirmPasswordInterface() {
                @Override
                public void run() {
                    onPasswordConfirmed(null);
                }

                @Override
                public void onPasswordConfirmed(EditText passwordField) {
                    showProgress(false);
                    WeakHashMap<String, String> params = new WeakHashMap<>();
                    params.put("statusID", Integer.toString(message.statusID));
                    params.put("messageID", Integer.toString(message.messageID));
                    params.put("userID", Integer.toString(appUser.userID));

                    // Stays null when validation is off. The check below tests
                    // enablePasswordValidation first, so the null is never read.
                    String savedPassword = null;
                    if (messageType.enablePasswordValidation) {
                        savedPassword = preferences.getString("messagePassword", "");
                    }

                    if (passwordField != null) {
                        params.put("password", APIHelper.encodePassword(passwordField.getText().toString()));
                        // Hides the keyboard through InputMethodManager directly, which does the
                        // same as the helper on the form path.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    } else if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                        params.put("password", savedPassword);
                    }

                    String URL = "/api/replyMessage";
                    APIHttpClient.post(URL, params, new APIHttpClient.FutureCallback() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onGetData(int responseCode, Object response) {
                            JsonObject result = (JsonObject) response;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (responseCode != 200) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                            } else if (result.get("success").getAsBoolean()) {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(1).build());
                                // The read path always uses the standard success text, then
                                // resyncs through onReplySent.
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_success_title, R.string.message_reply_success_message, new Runnable() {
                                    @Override
                                    public void run() {
                                        onReplySent();
                                    }
                                });
                            } else {
                                tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "ReplyResult").setValue(0).build());
                                UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                            }
                        }

                        @Override
                        public void onException(final int errorStatus, Exception exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                            if (exception != null) {
                                if (errorStatus == 403) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_error_title, R.string.message_reply_error_message, null);
                                } else if (errorStatus == 400) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.message_reply_missing_answer_title, R.string.message_reply_missing_answer_message, null);
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                                }
                                exception.printStackTrace();
                            }
                            tracker.send(new HitBuilders.EventBuilder().set("&ec", "Message").set("&ea", "Reply").setValue(0).build());
                        }
                    });
                }
            };

            // A password prompt appears only when both the customer setting and the user's confirm
            // setting are on, and the message type does not already have a saved password with
            // validation enabled. Every other case gets the plain confirm dialog.
            if (customerInfo.replyMessageConfirm && appUser.isReplyConfirm()) {
                String savedPassword = preferences.getString("messagePassword", "");
                if (messageType.enablePasswordValidation && !savedPassword.equals("")) {
                    UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmListener);
                }else{
                    UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_password_confirm_message, confirmListener);
                }
            } else {
                UIHelpers.showConfirmDialog(getActivity(), R.string.message_detail_confirm_title, R.string.message_detail_confirm_message, confirmListener);
            }

        }
    }

    /**
     * attempt counts retries of the questions request. The replies request runs only after
     * questions arrive as an array.
     */
    public void loadQuestions(final int attempt) {
        // Without a network (or an application object) no request is made and the retry dialog is
        // shown at once.
        if (application!= null && application.isNetworkAvailable()) {
            showProgress(false);
            int messageID = message.messageID;
            int userID = message.userID;
            AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();
                    // retry up to five times before asking the user
                    if (attempt < 5) {
                        // Attempts 0 to 4 each schedule the next one 500 ms later, so up to six
                        // requests are made before the retry dialog, which starts again at zero.
                        application.scheduler.schedule(() -> loadQuestions(attempt + 1), 500, TimeUnit.MILLISECONDS);
                    } else {
                        hideProgress();
                        showNetworkRetryDialog();
                    }
                }

                @Override
                public void onData(JsonElement res) {
                    // A response that is not an array is not retried automatically. The user is
                    // asked through the retry dialog instead.
                    if (res instanceof JsonArray) {
                        questions = new ArrayList<>();
                        JsonArray array = res.getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            MessageQuestions question = (MessageQuestions) APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageQuestions.class);
                            questions.add(question);
                        }
                        // The replies are filtered by the message's statusID, not by its
                        // messageID.
                        int statusID = message.statusID;
                        AppManager.GetJsonCallback callback2 = new AppManager.GetJsonCallback() {
                            @Override
                            public void onError(Exception exception) {
                                // A failed replies request only hides progress. The adapter is not
                                // built, and the reply views stay hidden.
                                exception.printStackTrace();
                                hideProgress();
                            }

                            @Override
                            public void onData(JsonElement json) {
                                // Reset on each load. A null or non-array response leaves it
                                // empty, so the form shows no earlier answers.
                                replies = new ArrayList<>();
                                if (json != null) {
                                    if (json instanceof JsonArray) {
                                        JsonArray array = json.getAsJsonArray();
                                        for (int i = 0; i < array.size(); i++) {
                                            MessageReplies replies1 = (MessageReplies) APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageReplies.class);
                                            replies.add(replies1);
                                        }
                                    }
                                }
                                // All view changes and the adapter build are posted to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @SuppressLint("DefaultLocale")
                                    @Override
                                    public void run() {
                                        // Reveals the views tagged "reply", which stay hidden
                                        // until both requests have succeeded.
                                        UIHelpers.showViewsByTag(containerLayout, "reply");

                                        //setup view
                                        if (message.expiryDate != null && !message.expiryDate.isEmpty()) {
                                            expiryDateView.setText(getString(R.string.message_expiry_date) + " " + message.getExpiryDate(getString(R.string.expiry_date_format)));
                                        } else {
                                            // Only this path hides the label. Nothing here makes
                                            // it visible again.
                                            expiryDateView.setVisibility(View.GONE);
                                        }

                                        //check if user can reply to this message
                                        if (!appUser.canReplyMessage(message.messageTypeID)) {
                                            questionList.setEnabled(false);
                                        } else {
                                            boolean hasReplied = message.hasUserReplies();
                                            // Someone who already replied may edit only while the
                                            // message is editable and not expired, and someone who
                                            // has not replied may answer while it is not expired.
                                            // For example, replied plus editable plus expired
                                            // gives false, and the button shows "replied" faded.
                                            boolean isAllowToEdit = hasReplied ? (message.isEditable() && !message.isActualExpired()) : !message.isActualExpired();
                                            // Everything starts disabled and is turned on only
                                            // when editing is allowed. A user who cannot reply
                                            // gets neither the list nor the button enabled.
                                            questionList.setEnabled(false);
                                            sendReplyButton.setVisibility(View.VISIBLE);
                                            sendReplyButton.setEnabled(false);
                                            sendReplyButton.setOnClickListener(null);

                                            if (isAllowToEdit) {
                                                questionList.setEnabled(true);
                                                sendReplyButton.setEnabled(true);
                                                sendReplyButton.setOnClickListener(FlexibleMessageDetailFragment.this);
                                            } else {
                                                if (hasReplied) {
                                                    sendReplyButton.setText(R.string.message_item_replied);
                                                    sendReplyButton.setAlpha(0.3f);
                                                } else {
                                                    sendReplyButton.setText(R.string.message_expired);
                                                    sendReplyButton.setBackgroundColor(0xffe1e1e1);
                                                }
                                            }
                                        }

                                        //setup adapters
                                        questionAdapter = new QuestionAdapter(getActivity(), questionList, questions, replies, AppUser.findUser(message.userID).canMakePayment());
                                        // Instance-state answers are applied once and then
                                        // dropped. The pause snapshot below is applied after them,
                                        // so it takes precedence.
                                        if (savedState != null && savedState.containsKey("replyValues")) {
                                            questionAdapter.setReplyValues((HashMap<Integer, String>) savedState.getSerializable("replyValues"));
                                            savedState = null;
                                        }
                                        if (savedReplyValues != null) {
                                            questionAdapter.setReplyValues(savedReplyValues);
                                            savedReplyValues = null;
                                        }
                                        // The adapter is set last, after any restored answers, so
                                        // the list is drawn with them.
                                        questionList.setAdapter(questionAdapter);

                                        hideProgress();
                                    }
                                });
                            }
                        };
                        //query replies
                        String URL = CallbackNotifier.concat("/rest/messageReplies?filter=[{\"property\":\"statusID\",\"value\":" + statusID + ",\"operator\": \"=\"}]", "&sort=[{\"property\":\"questionID\", \"direction\": \"ASC\"}]");
                        // The handler wraps callback2 and calls it with the parsed reply data or
                        // an error.
                        RestClient.getRestJsonObject(URL, new AppManager.MessageRepliesHandler(callback2));
                    } else {
                        hideProgress();
                        showNetworkRetryDialog();
                    }
                }
            };
            // Questions are filtered by messageID and sorted by questionNumber, with the message's
            // userID added as a query parameter.
            String URL = CallbackNotifier.concat("/rest/messageQuestions?filter=[{\"property\":\"messageID\",\"value\":" + messageID + ",\"operator\": \"=\"}]", "&sort=[{\"property\":\"questionNumber\", \"direction\": \"ASC\"}]") + "&userID=" + userID;
            RestClient.getRestJsonObject(URL, new AppManager.MessageQuestionsHandler(callback));
        } else {
            showNetworkRetryDialog();
        }
    }

    /**
     * Confirming restarts loading with the retry counter at zero. The other choice leaves this
     * screen.
     */
    public void showNetworkRetryDialog() {
        UIHelpers.showConfirmDialog(getActivity(), R.string.network_retry_title, R.string.network_retry_message,
            new Runnable() {
                @Override
                public void run() {
                    loadQuestions(0);
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    popFragment();
                }
            }
        );
    }

    /**
     * Runs once the success dialog of a sent reply is dismissed: the messages are synced and this
     * message is loaded again, so its questions and buttons show the new reply state.
     */
    public void onReplySent() {
        ((MainActivity) getActivity()).fetchMessages(true);
        loadMessage();
    }

    /**
     * Both status buttons are shown and wired only when the user may view the status of this
     * message type. Otherwise they keep their layout state with no click handling.
     */
    public void showStatusButtons() {
        if (appUser.canViewStatus(message.messageTypeID)) {
            viewResultButton.setVisibility(View.VISIBLE);
            viewResultButton.setOnClickListener(this);
            viewNonReplyButton.setOnClickListener(this);
            viewNonReplyButton.setVisibility(View.VISIBLE);
        }
    }
}
