package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: guest and Google sign-in from the login page, logout, and the forced logout of a user gone from the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    AppTestSupport app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void guestLoginLandsOnTheHomeMenu() {
        activity = app.start();
        ((LoginFragment) activity.mContent).guestLoginButton.performClick();
        AppTestSupport.settle();

        assertTrue(AppUser.getDefaultUser().isGuest);
        assertTrue(activity.mContent instanceof AppMenuFragment);
    }

    /** The sign-in stand-in answers "not signed in": no login request, the login page stays usable. */
    @Test
    public void googleSignInThatFailsStaysOnTheLoginPage() {
        activity = app.start();
        LoginFragment login = (LoginFragment) activity.mContent;
        login.googleLogInButton.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // An empty result intent holds no account, so the sign-in must count as failed even though
        // the result code is RESULT_OK.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.settle();

        assertFalse(login.isGoogleLogin);
        assertTrue(login.googleLogInButton.isEnabled());
        assertNull(AppUser.getDefaultUser());
        assertTrue(activity.mContent instanceof LoginFragment);
    }

    /**
     * Logout from the side menu of the message-list landing: the device stops getting the pushes
     * of the parent and the child, and local data is wiped.
     */
    @Test
    public void logoutFromTheSideMenu() {
        activity = app.startOnTheMessageList();
        app.login("parent1", "parent123");
        assertTrue(activity.mContent instanceof MainFragment);
        app.tapSideMenu(activity.getString(R.string.menu_logout));
        // Logout asks first; only the positive button goes on to log out.
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertLoggedOut();
        // The device record stays registered but its userIDs are emptied, so neither the parent
        // nor the child is pushed to any more.
        JsonArray devices = app.server.state("devices").getAsJsonArray();
        assertEquals(1, devices.size());
        assertEquals(new JsonArray(), devices.get(0).getAsJsonObject().getAsJsonArray("userIDs"));
    }

    /** Logout from a screen opened from the home menu: the home menu left behind is not rebuilt on wiped data. */
    @Test
    public void logoutFromAnOpenedScreen() {
        activity = app.start();
        app.login("parent1", "parent123");
        // The home menu stays behind the Calendar screen; after logout the menu items count must
        // still be 0.
        app.tapHomeMenu("Calendar");
        app.tapSideMenu(activity.getString(R.string.menu_logout));
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertLoggedOut();
    }

    /** The user is gone on the server (404 for the user info): the next sync forces a logout. */
    @Test
    public void missingUserForcesLogout() {
        activity = app.startOnTheMessageList();
        app.login("parent1", "parent123");
        JsonArray users = new JsonArray();
        for (JsonElement user : app.server.state("users").getAsJsonArray()) {
            // Removing userID 101 (parent1) makes the server answer that user's info with 404.
            if (user.getAsJsonObject().get("userID").getAsInt() != 101) {
                users.add(user);
            }
        }
        app.server.setState("users", users);

        // back to the app: MainActivity starts the sync service, run here
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        app.controller.pause().resume();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The sync service runs once here, with start id 1, rather than through runServices.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        AppTestSupport.settle();
        assertLoggedOut();
    }

    /**
     * Logged out means three things: no default user, no menu items in the database, and the login
     * page showing.
     */
    void assertLoggedOut() {
        assertNull(AppUser.getDefaultUser());
        assertEquals(0, new Select().from(AppMenuItems.class).count());
        assertTrue(activity.mContent instanceof LoginFragment);
    }
}
