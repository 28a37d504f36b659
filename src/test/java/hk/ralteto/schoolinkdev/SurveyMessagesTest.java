/*
 * Tests a parent's survey messages from the detail page through to what the test server has
 * stored. setUp starts the app, logs in as parent1, runs the services and opens the Surveys tile,
 * so every test begins on the message tabs. open() moves to the second tab and taps a title in the
 * list that belongs to user 101. The tests check the screen (toasts, dialogs, the loaded URL) and
 * the server's records through status() and replyValues().
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import androidx.fragment.app.Fragment;

/** A parent's survey messages (message type with questions): answers with a payment item, and an acknowledge. */
@RunWith(RobolectricTestRunner.class)
public class SurveyMessagesTest {
    /**
     * Made new in setUp for every test and stopped in tearDown.
     */
    AppTestSupport app;
    /**
     * The activity that setUp's start() returned; the tests read the current page from its
     * mContent.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        activity = app.start();
        app.login("parent1", "parent123");
        app.runServices();
        AppTestSupport.tapListItem(((AppMenuFragment) activity.mContent).gridView, "Surveys");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Taps the parent's own tab, then the message with this title. */
    FlexibleMessageDetailFragment open(String title) {
        MessageTabFragment tabs = (MessageTabFragment) activity.mContent;
        // Page index 1 is the second tab; the child fragments are read only after settle().
        tabs.pager.setCurrentItem(1);
        AppTestSupport.settle();
        // Every child fragment is cast to MessageListFragment, so a child of another type throws.
        // Only the list whose user ID is 101 is tapped, and if no list matches, the cast on the
        // return line fails.
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (((MessageListFragment) page).appUser.userID == 101) {
                AppTestSupport.tapListItem(((MessageListFragment) page).listView, title);
            }
        }
        return (FlexibleMessageDetailFragment) activity.mContent;
    }

    JsonObject status(int statusID) {
        // Status IDs are used as 1-based positions in the server array, so status(7) reads index
        // 6.
        return app.server.state("messageStatus").getAsJsonArray().get(statusID - 1).getAsJsonObject();
    }

    /** Answering a question that shows another makes that one required; a payment answer opens the payment page, which is told "not paid". */
    @Test
    public void surveyWithPaymentItemIsAnsweredAndLeftUnpaid() throws Exception {
        FlexibleMessageDetailFragment detail = open("Lunch survey");
        ((EditText) detail.questionList.getChildAt(0).findViewById(R.id.textField)).setText("No onions");
        // These taps pick a choice and the payment option; the follow-up question they reveal is
        // still empty.
        AppTestSupport.tapView(detail.questionList, "Noodles");
        AppTestSupport.tapView(detail.questionList, "Swimming");
        detail.sendReplyButton.performClick();
        // Sending with that follow-up question empty is refused with a toast that names the
        // question.
        assertEquals(activity.getString(R.string.message_detail_answer_question) + " \"Any food allergies?\"", ShadowToast.getTextOfLatestToast());

        ((EditText) detail.questionList.getChildAt(2).findViewById(R.id.textField)).setText("Peanuts");
        detail.sendReplyButton.performClick();
        AppTestSupport.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog lists the answers and the $50.00 price; the account password is typed
        // into it before confirming.
        assertTrue(AppTestSupport.dialogTexts().containsAll(java.util.List.of("Peanuts", "Swimming", "$50.00")));
        ((EditText) confirm.findViewById(R.id.password)).setText("parent123");
        confirm.findViewById(R.id.confirmButton).performClick();
        AppTestSupport.settle();

        // The server's replies are compared in stored order, with strings keeping their JSON
        // quotes.
        assertEquals("[\"No onions\",\"Noodles\",\"Peanuts\",\"Swimming\"]", replyValues());
        assertEquals("unpaid", status(7).get("paymentStatus").getAsString());
        MessagePaymentWebFragment payment = (MessagePaymentWebFragment) activity.mContent;
        // The payment page URL must carry an access token, parent 101 and status 7, the same
        // status that stays unpaid.
        assertTrue(shadowOf(payment.webView).getLastLoadedUrl().matches(".*/messagePayment/index\\?access_token=\\w+&defaultUserID=101&statusID=7"));

        // the page pays through the app's bridge; the payment service answers "cancelled"
        Object bridge = shadowOf(payment.webView).getJavascriptInterface("_dsbridge");
        // The bridge is reached by reflection; setAccessible lets invoke work even if the bridge's
        // class is not public.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // _dscbstub names the page callback "paid", and the result is later expected as a call to
        // window["paid"].
        call.invoke(bridge, "app.makePaymentAlipay", "{\"data\":{\"orderSpec\":\"order=7\",\"signedString\":\"s\"},\"_dscbstub\":\"paid\"}");
        // Settles up to ten times until the evaluated JavaScript mentions the callback;
        // String.valueOf keeps a null before the first evaluation from throwing.
        for (int i = 0; i < 10 && !String.valueOf(shadowOf(payment.webView).getLastEvaluatedJavascript()).contains("\"paid\""); i++) {
            AppTestSupport.settle();
        }
        assertTrue(shadowOf(payment.webView).getLastEvaluatedJavascript().contains("window[\"paid\"](\"{\\\"resultStatus\\\":\\\"6001\\\""));
    }

    String replyValues() {
        StringBuilder out = new StringBuilder("[");
        // Adds a comma only once the builder holds more than "[", and appends each replyValue's
        // JSON text, giving for example ["No onions","Noodles"].
        app.server.state("messageReplies").getAsJsonArray().forEach(r -> out.append(out.length() > 1 ? "," : "").append(r.getAsJsonObject().get("replyValue")));
        return out.append("]").toString();
    }

    /** The acknowledge button: a wrong password gets the app's reply error, the right one is stored. */
    @Test
    public void noticeIsAcknowledgedWithPassword() {
        FlexibleMessageDetailFragment detail = open("Typhoon arrangements");
        // The button text shows the notice wants an acknowledge and not a survey answer.
        assertEquals("Acknowledge", detail.readButton.getText().toString());

        detail.readButton.performClick();
        AppTestSupport.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("wrong");
        AppTestSupport.pressDialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.message_reply_error_message)));
        // After the wrong password, status 9 still has an empty replyTime, so nothing was stored.
        assertEquals("", status(9).get("replyTime").getAsString());

        // The error dialog is closed with the neutral button before the second try.
        AppTestSupport.pressDialogButton(Dialog.BUTTON_NEUTRAL);
        detail.readButton.performClick();
        AppTestSupport.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("parent123");
        AppTestSupport.pressDialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.message_reply_success_message)));
        // A non-empty replyTime is the server's record that the acknowledge was stored.
        assertTrue(status(9).get("replyTime").getAsString().length() > 0);
    }
}
