package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: logging in with a user name and password on MainActivity's login page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AppTestSupport app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        activity = app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The user, the related child, menu items, message types and pages are stored; the home menu shows. */
    @Test
    public void loginStoresTheSchoolDataAndShowsTheHomeMenu() {
        app.login("parent1", "parent123");

        // 101 is parent1 and 201 is their child.
        assertEquals(101, AppUser.getDefaultUser().userID);
        assertEquals(201, AppUser.getRelatedUsers().get(0).userID);
        // Each count equals the server's row count, so every row was stored exactly once.
        assertEquals(app.server.state("appMenuItems").getAsJsonArray().size(), new Select().from(AppMenuItems.class).count());
        assertEquals(app.server.state("messageTypes").getAsJsonArray().size(), new Select().from(MessageTypes.class).count());
        assertEquals(app.server.state("pages").getAsJsonArray().size(), new Select().from(Pages.class).count());

        assertTrue(activity.mContent instanceof AppMenuFragment);
        List<String> texts = AppTestSupport.texts(activity.mContent.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Notices", "Reply Slips", "School Rules")));
    }

    /** The server refuses the password: the app's failure dialog, still on the login page, nothing stored. */
    @Test
    public void wrongPasswordShowsTheFailureDialog() {
        app.login("parent1", "wrong");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.login_fragment_failed_message)));
        LoginFragment login = (LoginFragment) activity.mContent;
        // The button is enabled again, so the user can retry.
        assertTrue(login.loginButton.isEnabled());
        assertNull(AppUser.getDefaultUser());
    }

    /** The login succeeds but the message types can't be fetched: the failure dialog, and the login button works again. */
    @Test
    public void failedFetchAfterTheLoginShowsTheFailureDialog() {
        // A row that is no object makes the server answer the message types with an error.
        JsonArray broken = new JsonArray();
        // The number 1 is not an object, which is what makes the server fail this list.
        broken.add(1);
        app.server.setState("messageTypes", broken);
        app.login("parent1", "parent123");

        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.login_fragment_failed_message)));
        LoginFragment login = (LoginFragment) activity.mContent;
        assertTrue(login.loginButton.isEnabled());
    }
}
