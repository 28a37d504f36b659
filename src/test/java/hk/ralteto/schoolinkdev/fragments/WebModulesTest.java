/*
 * A parent opens web modules. Two of them load by URL with an access token, and served re-requests
 * each URL from the test server and expects HTTP 200. School Rules and About Us are loaded as HTML
 * data, and Facebook loads a fixed URL. Before start, the customer setting contactModuleType is
 * set to 0, and Contact Records then opens UserCommentsFragment.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;

/** Job 12: school web pages opened with the OAuth token the server issued, and the plain pages beside them. */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {
    private AppTestSupport t;

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Each fragment passed here must extend BaseWebFragment, or the cast fails.
     */
    private static WebView web(Object fragment) {
        return ((BaseWebFragment) fragment).webView;
    }

    /** The page the web view was asked for, checked to open on the server (which refuses tokens it never issued). */
    private String served(Object fragment, String path) throws Exception {
        // The URL must be on the test server, with access_token directly after the given path.
        String url = Shadows.shadowOf(web(fragment)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(t.server.getBaseUrl()) && url.contains(path + "?access_token="));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        // Only the status code is read before the connection is released.
        connection.disconnect();
        return url;
    }

    /**
     * Taps a side menu item by its resource title and returns the fragment now shown.
     */
    private Fragment side(int title) {
        t.tapSideMenu(RuntimeEnvironment.getApplication().getString(title));
        return t.content();
    }

    @Test
    public void parentOpensSchoolPagesWithTheIssuedToken() throws Exception {
        t = new AppTestSupport();
        JsonObject school = t.server.state("customer").getAsJsonObject();
        // The setting is changed and written back before start, so the app reads it.
        school.getAsJsonObject("customerSetting").addProperty("contactModuleType", 0);
        t.server.setState("customer", school);
        t.start();
        t.login("parent1", "parent123");

        String url = served(t.tapHomeMenu("Activities Enrolment"), "/enrolment/index");
        // The enrolment URL carries both the parent's userID, 101, and the username.
        assertTrue(url, url.contains("userID=101") && url.contains("username=parent1"));
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        url = served((UserCommentsFragment) t.tapHomeMenu("Contact Records"), "/userComments/form");
        // The comments form URL ends with the parent's userID.
        assertTrue(url, url.endsWith("&userID=101"));
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        // School Rules is loaded as HTML data rather than by URL, so its text is read from the
        // loaded data.
        String rules = Shadows.shadowOf(web((PagesFragment) t.tapHomeMenu("School Rules"))).getLastLoadDataWithBaseURL().data;
        assertTrue(rules, rules.contains("Be on time. Be kind."));

        String about = Shadows.shadowOf(web((AboutSchoolFragment) side(R.string.menu_about_us))).getLastLoadDataWithBaseURL().data;
        assertTrue(about, about.contains("1 School Road"));
        // The Facebook page loads the school's fixed external URL directly, without a token.
        assertEquals("https://www.facebook.com/demoschool",
                Shadows.shadowOf(web((FacebookFragment) side(R.string.menu_facebook))).getLastLoadedUrl());
    }
}
