package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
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
        MainActivity activity = app.start();

        SchooLinkApplication application = (SchooLinkApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.scheduler);
        assertTrue(ImageLoader.getInstance().isInited());
        // stored through the database built from the annotated models
        assertEquals("Demo School", new Select().from(CustomerInfo.class).executeSingle().nameEng);
        assertEquals(2, StartupPage.findAllPages().size());

        LoginFragment login = (LoginFragment) activity.mContent;
        List<String> texts = AppTestSupport.texts(activity.getWindow().getDecorView());
        assertEquals("Demo School", login.loginTitle.getText().toString());
        assertTrue(texts.toString(), texts.containsAll(List.of("Login", "Guest", "Google", "About Us", "Admissions")));
        assertEquals(2, login.startupPageButtons.getChildCount());
        assertNotNull(login.schoolLogo.getDrawable());
    }
}
