/*
 * Drives the chat screens of a running MainActivity under Robolectric against the local test
 * server and MQTT broker held by AppTestSupport, checking both what the screen shows and what the
 * server stored. Each test gets a fresh broker and activity from setUp and reaches the group list
 * through openChat. It then reads server state by position: serverMessage(n) is the n-th stored
 * chat message, and the tests expect their own sends to become the third and later entries.
 * Asynchronous work only completes when AppTestSupport.settle or runServices is called, so each
 * action is followed by one of them before anything is checked.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ModifyChatGroupFragment;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.ChatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Chat from the home menu: groups, a group's messages, sending (with a file), live messages over MQTT, adding a group. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    AppTestSupport app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        // Started before the activity, so the broker is already listening when the chat service is
        // later run.
        app.startBroker();
        activity = app.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, as JUnit guarantees for @After methods.
        app.stop();
    }

    /**
     * Runs the services after the login so the sync has filled local data before Chat is tapped;
     * the home menu must be the current content, or the cast throws ClassCastException.
     */
    ChatListFragment openChat(String user, String password) {
        app.login(user, password);
        app.runServices();
        AppTestSupport.tapListItem(((AppMenuFragment) activity.mContent).gridView, "Chat");
        return (ChatListFragment) activity.mContent;
    }

    List<String> shownMessages(ChatMessageFragment chat) {
        // A RecyclerView in a Robolectric test gets no size and binds no rows until it is measured
        // and laid out by hand, so without these two calls the text list would be empty.
        chat.recyclerView.measure(0, 0);
        // The 1000 by 3000 box fits the few messages these tests use; rows beyond it would not be
        // bound and so not returned.
        chat.recyclerView.layout(0, 0, 1000, 3000);
        return AppTestSupport.texts(chat.recyclerView);
    }

    JsonObject serverMessage(int messageID) {
        // Message IDs start at 1 and are stored in order, so ID n sits at index n - 1; an ID past
        // the stored count throws IndexOutOfBoundsException.
        return app.server.state("chatMessages").getAsJsonArray().get(messageID - 1).getAsJsonObject();
    }

    /** A parent opens the group, sends a message, and sees the teacher's reply arrive over MQTT. */
    @Test
    public void parentChatsInGroupWithLiveReply() throws Exception {
        ChatListFragment groups = openChat("parent1", "parent123");
        assertTrue(AppTestSupport.texts(groups.getView()).contains("1A Parents"));
        AppTestSupport.tapListItem(groups.getListView(), "1A Parents");
        // Opening a group starts the chat service, which only runs once runServices is called; the
        // next check confirms it was started.
        app.runServices();
        ChatMessageFragment chat = (ChatMessageFragment) activity.mContent;
        assertTrue(app.services.containsKey(ChatService.class.getName()));
        assertTrue(shownMessages(chat).containsAll(List.of("Welcome to the 1A parents group!", "Thank you, Ms Wong.")));

        chat.messageField.setText("See you at the meeting");
        chat.sendButton.performClick();
        // Lets the send request finish before the server state is read.
        AppTestSupport.settle();
        assertEquals("See you at the meeting", serverMessage(3).get("content").getAsString());

        // the teacher writes from another device; the server publishes it to the group's topic
        Request post = new Request.Builder().url(app.server.getBaseUrl() + "/api/createChatMessage")
                .header("SchooLinkKey", APIHttpClient.getInstance().apiKey)
                .post(new FormBody.Builder().add("userID", "301").add("groupID", "1").add("content", "Moved to 5 pm").build()).build();
        // Sent with the app's API key as userID 301, the teacher's ID, so the server treats it as
        // another member's message to group 1 and publishes it without the app under test taking
        // part.
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            assertEquals(200, response.code());
        }
        // MQTT delivery is asynchronous, so this settles up to ten times and stops as soon as the
        // reply shows; if it never arrives the assertion below fails instead of the test hanging.
        for (int i = 0; i < 10 && !shownMessages(chat).contains("Moved to 5 pm"); i++) {
            AppTestSupport.settle();
        }
        // Checks position as well as presence: the live reply must be the second text the list
        // shows.
        assertEquals("Moved to 5 pm", shownMessages(chat).get(1));
        // The fourth stored message is the teacher's; its readBy must contain 101, the parent's
        // user ID, which holds only once the app has marked the live message read.
        assertTrue(serverMessage(4).getAsJsonArray("readBy").toString().contains("101"));
    }

    /** A file picked through the attach button is sent with the message. */
    @Test
    public void fileIsSentWithMessage() throws Exception {
        AppTestSupport.tapListItem(openChat("teacher1", "teacher123").getListView(), "Staff Room");
        ChatMessageFragment chat = (ChatMessageFragment) activity.mContent;
        // Granted up front so the storage permission check passes without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.attachButton.performClick();
        // Item 0 of the attach dialog leads to the file pick whose request is read below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppTestSupport.settle();
        // A real temporary file, so the app can open the URI it gets back; the attachment type is
        // expected as application/pdf for it.
        File file = File.createTempFile("minutes", ".pdf");
        Files.writeString(file.toPath(), "%PDF-1.1");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the app's own pick request with the file's URI, as a file manager would, so the
        // app's result handler runs as it does after a real pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppTestSupport.settle();
        chat.sendButton.performClick();
        AppTestSupport.settle();

        JsonObject sent = serverMessage(3);
        assertEquals(file.getName(), sent.get("attachmentName").getAsString());
        assertEquals("application/pdf", sent.get("attachmentType").getAsString());
        assertTrue(shownMessages(chat).contains(file.getName()));
    }

    /** The add-group page opens with an access token; when it reports the new group the list shows it. */
    @Test
    public void adminAddsGroupInWebPage() throws Exception {
        openChat("teacher1", "teacher123");
        // clickMenuItem returns false when the menu has no such item, so this also checks that the
        // teacher is offered the add-group action.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_chat_group));
        AppTestSupport.settle();
        ModifyChatGroupFragment page = (ModifyChatGroupFragment) activity.mContent;
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // Passing url as the message prints it on failure; \w+ accepts any token of word
        // characters, since a token is issued per login.
        assertTrue(url, url.matches(".*/chat/addChatGroup\\?access_token=\\w+&userID=301"));

        // the page's form, as the web view would submit it, ends on the URL the app waits for
        String done;
        // Submits the group as the page's form would, with the name and member 101 appended;
        // members%5B%5D is the URL-encoded form of members[].
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url + "&groupName=Chess+Club&members%5B%5D=101").build()).execute()) {
            // The server answers with a script that sets location.href; (?s) lets the pattern span
            // lines and keeps only the quoted URL, and if no such script is found the whole body
            // is left unchanged and the next check fails.
            done = response.body().string().replaceAll("(?s).*location.href = '([^']*)'.*", "$1");
        }
        // Hands that URL to the fragment's WebViewClient as a navigation; true means the app took
        // over the load, which is how it learns the group was added.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, done));
        AppTestSupport.settle();
        // The list shown afterwards must include the new group, so the app reloaded its groups.
        assertTrue(AppTestSupport.texts(activity.mContent.getView()).contains("Chess Club"));
    }
}
