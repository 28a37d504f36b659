/*
 * Drives the app's start in Robolectric against the test server that AppTestSupport holds, then
 * checks which fragment MainActivity shows in mContent and works its widgets. Each test gets a
 * fresh AppTestSupport in setUp, and tearDown stops it, so the server state one test edits does
 * not carry into the next. startWithLoginPageType shows the order these tests need: the school's
 * record is changed on the server first, and only then is start() called.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts from its manifest into MainActivity's first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Made new for every test in setUp and stopped in tearDown.
     */
    AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The application's setup ran, the school's settings came from the server and the login page shows them. */
    @Test
    public void startsIntoLoginPageOfTheSchool() {
        // start() hands back the MainActivity it launched; everything below reads the state left
        // after that start.
        MainActivity activity = app.start();

        SchooLinkApplication application = (SchooLinkApplication) RuntimeEnvironment.getApplication();
        // A set scheduler and an initialised ImageLoader are the visible signs that the
        // application's own setup ran.
        assertNotNull(application.scheduler);
        assertTrue(ImageLoader.getInstance().isInited());
        // stored through the database built from the annotated models
        assertEquals("Demo School", new Select().from(CustomerInfo.class).executeSingle().nameEng);
        // Two startup pages are expected here, and the login page has to show the same number of
        // buttons further down.
        assertEquals(2, StartupPage.findAllPages().size());

        // mContent is the fragment on screen; if the first page is not the login page, this cast
        // fails the test.
        LoginFragment login = (LoginFragment) activity.mContent;
        List<String> texts = AppTestSupport.texts(activity.getWindow().getDecorView());
        assertEquals("Demo School", login.loginTitle.getText().toString());
        // The whole list of collected texts is the failure message, so a missing label shows up
        // next to what was actually drawn.
        assertTrue(texts.toString(), texts.containsAll(List.of("Login", "Guest", "Google", "About Us", "Admissions")));
        assertEquals(2, login.startupPageButtons.getChildCount());
        assertNotNull(login.schoolLogo.getDrawable());
    }

    /** The school's login page type (CustomerInfo.LOGIN_PAGE_...) before the app starts. */
    MainActivity startWithLoginPageType(int loginPageType) {
        // The server's customer JSON is edited and written back with setState before start(), so
        // the app starts with the changed login page type.
        JsonObject customer = app.server.state("customer").getAsJsonObject();
        customer.getAsJsonObject("customerSetting").addProperty("loginPageType", loginPageType);
        app.server.setState("customer", customer);
        return app.start();
    }

    /** The school's access password comes before the login page; a wrong one is refused. */
    @Test
    public void accessPasswordOpensTheLoginPage() {
        MainActivity activity = startWithLoginPageType(CustomerInfo.LOGIN_PAGE_PASSWORD);
        // With the password page type set, the first screen has to be the password gate, not the
        // login page.
        PasswordAccessFragment gate = (PasswordAccessFragment) activity.mContent;
        gate.password.setText("wrong");
        gate.enterButton.performClick();
        AppTestSupport.settle();
        // A refused password shows the failure message; the neutral button closes it and the gate
        // stays in mContent.
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.login_fragment_failed_message)));
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.mContent instanceof PasswordAccessFragment);

        // The same gate fragment is reused for the second try, because the refusal did not replace
        // it.
        gate.password.setText("demo2024");
        gate.enterButton.performClick();
        AppTestSupport.settle();
        assertEquals("Demo School", ((LoginFragment) activity.mContent).loginTitle.getText().toString());
    }

    /** The pick-a-school page links each school to the URL the app waits for; the picked school's login page opens. */
    @Test
    public void pickedSchoolOpensItsLoginPage() throws Exception {
        MainActivity activity = startWithLoginPageType(CustomerInfo.LOGIN_PAGE_SELECT_CUSTOMER);
        SelectCustomerFragment page = (SelectCustomerFragment) activity.mContent;
        // Fetches the HTML the web view last loaded and keeps only the schoolink link of the Demo
        // School anchor; (?s) lets .* run across line breaks, and if nothing matches, replaceAll
        // returns the whole page unchanged.
        String link = MessagesTest.fetch(shadowOf(page.webView).getLastLoadedUrl())
                .replaceAll("(?s).*href=\"(schoolink://selectCustomer/\\d+)\">Demo School<.*", "$1");
        // A true result means the app's web view client handles the schoolink link itself instead
        // of loading it.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));
        AppTestSupport.settle();
        assertEquals("Demo School", ((LoginFragment) activity.mContent).loginTitle.getText().toString());
    }
}
