/*
 * Logs a parent in and reads the app's content provider through the ContentResolver, checking that
 * the AppUsers table returns that user's username.
 */
package hk.ralteto.schoolinkdev.content;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import hk.ralteto.schoolinkdev.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database provider serves the users the app stored at login.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseContentProviderTest {

    @Test
    public void queryReturnsTheUsersStoredAtLogin() throws Exception {
        // The helper is made inside the test, and the finally block stops it even when the query
        // or the assertion fails.
        AppTestSupport app = new AppTestSupport();
        try {
            app.start();
            app.login("parent1", "parent123");

            List<String> names = new ArrayList<>();
            // Only the username column is asked for, so index 0 is that column; try-with-resources
            // closes the cursor.
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                    Uri.parse("content://hk.ralteto.schoolinkdev/AppUsers"), new String[]{"username"}, null, null, null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            }
            // The collected names are the failure message.
            assertTrue(names.toString(), names.contains("parent1"));
        } finally {
            app.stop();
        }
    }
}
