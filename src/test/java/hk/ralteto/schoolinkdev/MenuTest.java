package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.core.view.GravityCompat;

import com.google.gson.JsonObject;


import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the home menu (items from /rest/appMenuItems) and the side menu, each item opening its module. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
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

    void loginAs(String user, String password) {
        activity = app.start();
        app.login(user, password);
    }

    /** The titles of the side menu, read with the drawer open (MenuListFragment rebuilds it then). */
    List<String> sideMenuTitles() {
        // Opens without animation. The list is rebuilt on open, so it is read only after opening.
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        AppTestSupport.settle();
        ListView list = activity.mFrag.getListView();
        List<String> titles = new ArrayList<>();
        // getView for each position also covers rows not laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.addAll(AppTestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        // Closes the drawer again so later side-menu taps start from a closed drawer.
        activity.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        AppTestSupport.settle();
        return titles;
    }

    /** The school's Calendar item (calendarType "upload") opens the app's own calendar. */
    @Test
    public void homeMenuItemOpensItsModule() {
        loginAs("parent1", "parent123");
        AppTestSupport.tapListItem(activity.findViewById(R.id.appMenuGrid), "Calendar");
        assertTrue(String.valueOf(activity.mContent), activity.mContent instanceof CalendarMainFragment);
    }

    /** With the home menu as landing page the side menu holds Home and the general entries only. */
    @Test
    public void sideMenuEntryOpensItsScreen() {
        loginAs("parent1", "parent123");
        List<String> titles = sideMenuTitles();
        assertTrue(titles.toString(), titles.containsAll(List.of(activity.getString(R.string.menu_home),
                activity.getString(R.string.menu_settings), activity.getString(R.string.menu_logout))));
        // Module entries such as the photo album are left out when the home menu is the landing
        // page.
        assertFalse(titles.contains(activity.getString(R.string.menu_photo_album)));

        app.tapSideMenu(activity.getString(R.string.menu_about_us));
        assertTrue(String.valueOf(activity.mContent), activity.mContent instanceof AboutSchoolFragment);
    }

    /**
     * With the default landing page the side menu lists the modules: a parent gets Course through a
     * child who takes courses, but no Booking, which the parent's own type may not use.
     */
    @Test
    public void sideMenuFollowsUserRights() {
        // Landing type 0 makes MainFragment the first screen after login.
        activity = app.startOnTheMessageList();
        app.login("parent1", "parent123");
        List<String> titles = sideMenuTitles();
        assertTrue(titles.toString(), titles.containsAll(List.of(activity.getString(R.string.menu_photo_album),
                activity.getString(R.string.menu_course))));
        assertFalse(titles.contains(activity.getString(R.string.menu_booking)));
        // The message-list landing has no Home entry.
        assertFalse(titles.contains(activity.getString(R.string.menu_home)));
    }

    /** A module named only inside a longer one ("course" in "course-activity") is not the school's. */
    @Test
    public void moduleNamedInsideAnotherIsNotOffered() {
        JsonObject customer = app.server.state("customer").getAsJsonObject();
        // Modules are matched as whole comma-separated names, so "course-activity" must not enable
        // "course".
        customer.addProperty("modules", "calendar,photo-album,course-activity");
        app.server.setState("customer", customer);
        activity = app.startOnTheMessageList();
        app.login("parent1", "parent123");
        List<String> titles = sideMenuTitles();
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.menu_photo_album)));
        assertFalse(titles.contains(activity.getString(R.string.menu_course)));
    }
}
