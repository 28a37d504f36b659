/*
 * Exercises messages end to end: each test starts MainActivity, logs in, lets the sync run, opens
 * a message through the home menu or the message list, and then checks both the detail screen and
 * the test server's stored state. open is the shared path for students and teachers, and status(n)
 * reads the server's message status rows by position. fetch retrieves the web pages and files that
 * the app hands to a WebView, so their contents can be checked directly. Because setUp only builds
 * the support object, each test chooses its own landing screen.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ViewResultFragment;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Messages with fixed reply slots, opened from the home menu: read, reply, results, attachments, an expired slip; bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    AppTestSupport app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only builds the support object; each test starts the activity itself, through start or
        // startOnTheMessageList.
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Logs in, lets the sync run, taps a home menu item and then the message row with this title. */
    MessageDetailFragment open(String user, String menuTitle, String messageTitle) {
        activity = app.start();
        // Only user names starting with "student" get student123 and every other name gets
        // teacher123, so a parent account cannot log in through this helper.
        app.login(user, user.startsWith("student") ? "student123" : "teacher123");
        // The services run the sync, so the local message list is filled before the menu item is
        // tapped.
        app.runServices();
        AppTestSupport.tapListItem(((AppMenuFragment) activity.mContent).gridView, menuTitle);
        // The tab screen's first child fragment must already be the message list; the casts throw
        // if the menu item opened a different screen.
        MessageListFragment list = (MessageListFragment) ((MessageTabFragment) activity.mContent).getChildFragmentManager().getFragments().get(0);
        AppTestSupport.tapListItem(list.listView, messageTitle);
        return (MessageDetailFragment) activity.mContent;
    }

    JsonObject status(int statusID) {
        // Status rows are stored in ID order from 1, so status ID 5 is index 4.
        return app.server.state("messageStatus").getAsJsonArray().get(statusID - 1).getAsJsonObject();
    }

    /** Reading marks it read on the server; a missing answer is asked for; the answers reach the server. */
    @Test
    public void studentRepliesToReplySlip() throws Exception {
        MessageDetailFragment detail = open("student1", "Reply Slips", "Sports Day reply slip");
        assertTrue(AppTestSupport.texts(detail.getView()).containsAll(java.util.List.of("Sports Day reply slip", "Will your child join?", "Family members attending")));
        // Opening the detail alone, before any reply, must already set read to 1 in status row 5
        // on the server.
        assertEquals(1, status(5).get("read").getAsInt());

        detail.sendReplyButton.performClick();
        // With no answer chosen the send is refused, and the toast names the first unanswered
        // question after the localized prefix.
        assertEquals(activity.getString(R.string.message_detail_select_options) + " Will your child join?", ShadowToast.getTextOfLatestToast());

        // Each reply container holds one question's options; the first question gets "Yes" and the
        // second gets "2".
        AppTestSupport.tapView(detail.replyContainer1, "Yes");
        AppTestSupport.tapView(detail.replyContainer2, "2");
        detail.sendReplyButton.performClick();
        AppTestSupport.settle();
        // The send only asks for confirmation; the reply goes to the server after the positive
        // button is pressed.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Yes", status(5).get("userReply").getAsString());
        assertEquals("2", status(5).get("userReply2").getAsString());
        // Once answered, the send button is hidden, so the slip cannot be answered again from this
        // screen.
        assertEquals(View.GONE, detail.sendReplyButton.getVisibility());

        // the reply results page of the school, opened with an access token
        AppTestSupport.tapView(detail.getView(), "View result");
        // A WebView loads nothing in a Robolectric test, so the URL it was given is fetched
        // directly and the page is checked for the student's answers.
        assertTrue(fetch(shadowOf(((ViewResultFragment) activity.mContent).webView).getLastLoadedUrl()).contains("Chan Siu Ming: Yes, 2"));
    }

    /**
     * Fails the calling test on any status but 200; try-with-resources closes the response after
     * its body, which OkHttp lets be read only once, has been taken as a string.
     */
    public static String fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    /** The attachment opens in the PDF viewer from the school's address with an access token. */
    @Test
    public void attachmentOpensWithAccessToken() throws Exception {
        MessageDetailFragment detail = open("student1", "Notices", "Welcome back");
        AppTestSupport.tapView(detail.getView(), "calendar.pdf");
        AppTestSupport.settle();

        PdfReaderFragment viewer = (PdfReaderFragment) activity.mContent;
        // The viewer page receives the PDF's address in its file query parameter, which
        // getQueryParameter returns decoded.
        String file = Uri.parse(shadowOf(viewer.webView).getLastLoadedUrl()).getQueryParameter("file");
        // The base URL goes into the regex unescaped; its dots match any character, so the literal
        // address still matches, and each \w+ accepts any single path segment or token.
        assertTrue(file, file.matches(app.server.getBaseUrl() + "/\\w+/uploads/messages/calendar\\.pdf\\?access_token=\\w+"));
        // The served file must begin with the PDF header, which proves that the token was
        // accepted.
        assertTrue(fetch(file).startsWith("%PDF"));
    }

    /** The bookmark of a notice's detail: the "marked" tab of the message list lists it until it is pressed again. */
    @Test
    public void bookmarkedNoticeIsListedUnderMarked() {
        // This landing screen shows MainFragment with a page of message types, instead of the home
        // menu.
        activity = app.startOnTheMessageList();
        app.login("parent1", "parent123");
        app.runServices();
        MainFragment main = (MainFragment) activity.mContent;
        // Page 0 of MainFragment's adapter is the message types list.
        AppTestSupport.tapListItem(((MainFragment.MessageTypesFragment) main.pageAdapter.fragments.get(0)).listView, "Notices");
        MessageListTabFragment tabs = (MessageListTabFragment) activity.mContent;
        AppTestSupport.tapListItem(tabs.pageAdapter.pages.get(0).listView, "Welcome back");
        MessageDetailFragment detail = (MessageDetailFragment) activity.mContent;

        detail.markButton.performClick();
        // The button's text prefix shows the bookmark state: bookmark_active after marking,
        // bookmark_inactive after unmarking.
        assertTrue(detail.markButton.getText().toString().startsWith(activity.getString(R.string.bookmark_active)));
        activity.onBackPressed();
        AppTestSupport.settle();
        // The tab index is looked up in sortTypes, so the test does not depend on where the marked
        // tab sits.
        tabs.pager.setCurrentItem(tabs.sortTypes.indexOf("marked"));
        AppTestSupport.settle();
        MessageListFragment marked = tabs.pageAdapter.pages.get(tabs.sortTypes.indexOf("marked"));
        // Exactly one message is expected under marked, the one just bookmarked.
        assertEquals(1, marked.messageList.size());
        assertEquals("Welcome back", marked.messageList.get(0).getTitle());

        AppTestSupport.tapListItem(marked.listView, "Welcome back");
        detail = (MessageDetailFragment) activity.mContent;
        assertTrue(detail.markButton.getText().toString().startsWith(activity.getString(R.string.bookmark_active)));
        detail.markButton.performClick();
        assertTrue(detail.markButton.getText().toString().startsWith(activity.getString(R.string.bookmark_inactive)));
        activity.onBackPressed();
        AppTestSupport.settle();
        // The same list object is checked after going back, so the marked tab must refresh itself
        // when the detail closes after unmarking.
        assertTrue(marked.messageList.isEmpty());
    }

    /** Past its deadline a slip can't be answered: the send button says so and does nothing. */
    @Test
    public void expiredReplySlipCannotBeAnswered() {
        // The museum slip is past its deadline for student2, so its reply controls are shut from
        // the start.
        MessageDetailFragment detail = open("student2", "Reply Slips", "Museum visit reply slip");

        assertEquals(activity.getString(R.string.message_expired), detail.sendReplyButton.getText().toString());
        assertFalse(detail.sendReplyButton.isEnabled());
        // The first option of the first question is disabled too, so no answer can be picked.
        assertFalse(((android.view.ViewGroup) detail.replyContainer1.findViewById(R.id.replyRadioGroup)).getChildAt(0).isEnabled());
    }
}
