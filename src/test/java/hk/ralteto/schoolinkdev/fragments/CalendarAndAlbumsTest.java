/*
 * Drives the app under Robolectric against a test server whose JSON state the tests seed and then
 * read back. One test logs in as a teacher and checks the native calendar list for this month and
 * the next. The same test then walks the album folders down to a photo grid and adds an album with
 * a cover image. The other test switches the school's calendar to HTML before start and checks the
 * page loaded into the web calendar. Each test creates and starts its own harness in t, and
 * tearDown stops it.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.MessagesTest;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.albums.AddAlbumFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.PhotosGridFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;

/** Job 7: the school calendar and the photo albums. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAndAlbumsTest {
    /**
     * Harness for the running test; each test assigns a fresh instance, and tearDown stops
     * whichever one was set.
     */
    private AppTestSupport t;

    @After
    public void tearDown() {
        t.stop();
    }

    /** The school's events in the month of this day. */
    private List<String> monthEvents(LocalDate day) {
        List<String> events = new ArrayList<>();
        // LocalDate.toString gives ISO YYYY-MM-DD, so the first seven characters are YYYY-MM, the
        // prefix shared by every day of that month.
        String month = day.toString().substring(0, 7);
        // Reads the server's "calendars" array; the events keep the array's order, and a month
        // with no events gives an empty list.
        for (JsonElement e : t.server.state("calendars").getAsJsonArray()) {
            // A plain prefix match, so this works only while stored calendarDate values start with
            // the same ISO year-month form.
            if (e.getAsJsonObject().get("calendarDate").getAsString().startsWith(month)) {
                events.add(e.getAsJsonObject().get("calendarEvent").getAsString());
            }
        }
        return events;
    }

    @Test
    public void calendarListsThisMonthAndAlbumsBrowseAndAdd() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("teacher1", "teacher123");

        CalendarMainFragment calendar = (CalendarMainFragment) t.tapHomeMenu("Calendar");
        List<String> expected = monthEvents(LocalDate.now());
        List<String> shown = AppTestSupport.rowTexts(calendar.listView);
        // This month's list has twice as many rows as the server has events; containsAll then
        // checks that each event's text is among those rows.
        assertEquals(expected.size() * 2, shown.size());
        assertTrue(shown.containsAll(expected));

        // The next month's button shows that month's events; the list has been told of the change.
        AppTestSupport.tapView(calendar.caldroidFragment.getView(), ">");
        expected = monthEvents(LocalDate.now().plusMonths(1));
        // After the ">" tap the list holds exactly one entry per event of the next month, rather
        // than the doubled count seen for the first month.
        assertEquals(expected.size(), calendar.listView.getCount());
        assertTrue(AppTestSupport.rowTexts(calendar.listView).containsAll(expected));

        // Back returns to the home menu, and settle runs before the next tap so that t.content()
        // reads the new screen.
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        FolderGridFragment folders = (FolderGridFragment) t.tapHomeMenu("Albums");
        // The seeded album tree is one folder, "School Events", then one subfolder, "Sports", then
        // one album, "Sports Day", with two photos; item 0 is clicked at each level to go down.
        assertEquals(List.of("School Events"), AppTestSupport.rowTexts(folders.gridView));
        folders.gridView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        FolderGridFragment sub = (FolderGridFragment) t.content();
        assertEquals(List.of("Sports"), AppTestSupport.rowTexts(sub.gridView));
        sub.gridView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        AlbumGridFragment albums = (AlbumGridFragment) t.content();
        assertEquals(List.of("Sports Day"), AppTestSupport.rowTexts(albums.gridView));
        albums.gridView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        assertEquals(List.of("Relay", "Prizes"), AppTestSupport.rowTexts(((PhotosGridFragment) t.content()).gridView));

        // Back from the photo grid returns to the album grid, whose options menu must carry
        // action_new_album.
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        assertNotNull(Shadows.shadowOf(t.controller.get()).getOptionsMenu().findItem(R.id.action_new_album));
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.action_new_album);
        AppTestSupport.settle();
        AddAlbumFragment add = (AddAlbumFragment) t.content();
        add.albumNameField.setText("Music Night");
        // Storage permission is granted before the image button is tapped, and the gallery option
        // is then picked from the chooser.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.chooseImageButton.performClick();
        AppTestSupport.choose(RuntimeEnvironment.getApplication().getString(R.string.choose_image_gallery));
        File image = File.createTempFile("cover", ".png");
        // The temp file holds only the first four bytes of a PNG signature; the test checks only
        // that an upload path is stored, not the image itself.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // answerPicker hands this file back as the gallery's result.
        t.answerPicker(image);
        add.sendButton.performClick();
        AppTestSupport.settle();

        // Scans photoAlbums for the new name; if several match, the last one wins, and null means
        // the album was never stored.
        JsonObject stored = null;
        for (JsonElement e : t.server.state("photoAlbums").getAsJsonArray()) {
            if (e.getAsJsonObject().get("albumName").getAsString().equals("Music Night")) {
                stored = e.getAsJsonObject();
            }
        }
        assertNotNull(stored);
        // The new album is stored as published (1), and its cover path lies under /uploads/, which
        // shows the image was uploaded along with it.
        assertEquals(1, stored.get("published").getAsInt());
        assertTrue(stored.get("albumImage").getAsString().startsWith("/uploads/"));
    }

    @Test
    public void webCalendarShowsTheSchoolsPageForTheUser() throws Exception {
        t = new AppTestSupport();
        // The customer state is edited and written back before start, so the app sees calendarType
        // "html" and opens CalendarWebFragment instead of the native list.
        JsonObject school = t.server.state("customer").getAsJsonObject();
        school.getAsJsonObject("calendarSettings").addProperty("calendarType", "html");
        school.getAsJsonObject("calendarSettings").addProperty("content", "<iframe src='/calendar/view/zh_tw/?userID=0'></iframe>");
        t.server.setState("customer", school);
        t.start();
        t.login("teacher1", "teacher123");

        CalendarWebFragment calendar = (CalendarWebFragment) t.tapHomeMenu("Calendar");
        String shown = Shadows.shadowOf(calendar.webView).getLastLoadDataWithBaseURL().data;
        // The loaded HTML is not the raw content: the iframe's zh_tw language and userID=0 become
        // the en page for the logged-in teacher, user 301.
        assertTrue(shown, shown.contains("/calendar/view/en/?userID=301"));
        // the frame's page is the school's static content, served without a token
        MessagesTest.fetch(t.server.getBaseUrl() + "/calendar/view/en/?userID=301");
    }
}
