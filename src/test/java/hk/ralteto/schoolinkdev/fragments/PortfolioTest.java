/*
 * Exercises the student portfolio against the test server's "SLPActivities" state. Helpers open
 * the Portfolio module, fill the new-record form row by row, attach a generated 8x8 PNG and look a
 * record up by activityName. One test creates, views, edits and deletes a record and checks that
 * the stored photo bytes survive the edit; a teacher then opens the approval page. The other tests
 * check that a record without a photo is refused and that a send with the server stopped shows the
 * network error and hides the progress bar. Every portfolio menu tap goes through open, which
 * first advances the main looper by a second.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.portfolio.ManageReportOrderFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioEditRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioNewRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPagerFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioTeacherApprovalFragment;

/** Job 11: a student keeps portfolio records (new with a photo, edit, delete); a teacher is asked to approve. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {
    /**
     * Harness for the running test; each test assigns it, and tearDown stops it.
     */
    private AppTestSupport t;

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Resolves a string resource, so form rows and dialogs are matched by their displayed text.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Finds the form row titled with the resource and sets the text of its second child. That
     * child must be an EditText, or the cast fails the test.
     */
    private static void type(ListView form, int title, String value) {
        ((EditText) ((ViewGroup) AppTestSupport.formRow(form, text(title))).getChildAt(1)).setText(value);
    }

    /**
     * Tapping the row opens a choice list, and choose then picks the entry whose text equals item.
     */
    private static void pick(ListView form, int title, String item) {
        AppTestSupport.formRow(form, text(title)).performClick();
        AppTestSupport.choose(item);
    }

    /** Taps a portfolio menu item a while after the last tap (the menu takes one tap a second). */
    private void open(PortfolioMainFragment main, int item) {
        // Advances the main looper's clock by one second, so the menu accepts this tap even when
        // another came just before.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The clicked position is the index of the item's label in menuItems. A label that is not
        // there gives -1.
        main.listView.performItemClick(null, main.menuItems.indexOf(text(item)), 0);
        AppTestSupport.settle();
    }

    /** Opens the new record form and fills every field but the photo. */
    private ListView newRecordForm() {
        // Every call opens the module from the home menu, so the form starts empty.
        PortfolioMainFragment main = (PortfolioMainFragment) t.tapHomeMenu("Portfolio");
        open(main, R.string.portfolio_new_request);
        ListView form = ((PortfolioNewRequest) t.content()).listView;
        type(form, R.string.portfolio_programme_name_eng, "Beach clean-up");
        type(form, R.string.portfolio_programme_name_chi, "清潔海灘");
        type(form, R.string.portfolio_organisation, "Green Club");
        // "Community Service" is tapped as a row of its own text rather than through a resource
        // title.
        AppTestSupport.formRow(form, "Community Service").performClick();
        pick(form, R.string.portfolio_participating_role, "Participant");
        // School years start in September. In months 9 to 12 the year is this calendar year; in
        // January to August it is the previous one. For example, month 3 of year Y gives "Y-1 -
        // Y", and the start and end both pick that school year.
        int year = LocalDate.now().getMonthValue() >= 9 ? LocalDate.now().getYear() : LocalDate.now().getYear() - 1;
        pick(form, R.string.portfolio_start_school_year, year + " - " + (year + 1));
        pick(form, R.string.portfolio_end_school_year, year + " - " + (year + 1));
        return form;
    }

    /** Picks a small photo from the gallery for the form. */
    private File attachPhoto(ListView form) throws Exception {
        // Storage permission is granted before the photo row is tapped and the gallery option
        // chosen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestSupport.formRow(form, text(R.string.portfolio_choose_picture)).performClick();
        AppTestSupport.choose(text(R.string.choose_image_gallery));
        File photo = File.createTempFile("beach", ".png");
        // Writes a real 8x8 RGB PNG with ImageIO, so the app can decode it; the edit form later
        // has to show it as a bitmap.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        // answerPicker returns this file as the gallery's result, and the file is kept for the
        // byte comparison after the edit.
        t.answerPicker(photo);
        return photo;
    }

    /**
     * Returns the first SLPActivities entry whose activityName matches, or null when none does;
     * the delete check relies on that null.
     */
    private JsonObject record(String name) {
        for (JsonElement e : t.server.state("SLPActivities").getAsJsonArray()) {
            if (e.getAsJsonObject().get("activityName").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void studentAddsEditsAndDeletesARecordWithAPhoto() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("student1", "student123");

        // actionButton in the options menu sends the filled form with its photo.
        File photo = attachPhoto(newRecordForm());
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.actionButton);
        AppTestSupport.settle();
        JsonObject created = record("Beach clean-up");
        // The record is stored for user 201 as pendingApproval, with exactly one attachment.
        assertEquals(201, created.get("userID").getAsInt());
        assertEquals("pendingApproval", created.get("approvalStatus").getAsString());
        assertEquals(1, created.getAsJsonArray("attachments").size());
        // Closing the success dialog returns to PortfolioMainFragment.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        PortfolioMainFragment main = (PortfolioMainFragment) t.content();
        assertTrue(main.menuItems.containsAll(List.of(text(R.string.portfolio_manage_report_order), "Portfolio Guide")));
        open(main, R.string.portfolio_manage_report_order);
        String url = Shadows.shadowOf(((ManageReportOrderFragment) t.content()).webView).getLastLoadedUrl();
        // The report-order page is loaded by URL, with the student's id as both defaultUserID and
        // userID, followed by a token.
        assertTrue(url, url.contains("/portfolio/reorderReportSections?defaultUserID=201&userID=201&access_token="));
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        open(main, R.string.portfolio_view_record);
        PortfolioPagerFragment pager = (PortfolioPagerFragment) t.content();
        // Gets the list fragment for the pager's current page from its adapter.
        PortfolioListFragment list = (PortfolioListFragment) pager.pageAdapter.instantiateItem(pager.pager, pager.pager.getCurrentItem());
        // The list holds two records, the new one and one other.
        assertEquals(2, list.records.size());
        int row = 0;
        // List items carry the activity id in sortOrder, so the row is found by matching it
        // against activityID; if no row matches, get throws.
        while (list.items.get(row).sortOrder != created.get("activityID").getAsInt()) {
            row++;
        }
        list.listView.performItemClick(null, row, row);
        AppTestSupport.settle();
        PortfolioEditRequest edit = (PortfolioEditRequest) t.content();
        // Settled once more before the photo row is read.
        AppTestSupport.settle();
        // the record's photo shows in the edit form and goes with the edit again, the same bytes
        View photoRow = AppTestSupport.formRow(edit.listView, text(R.string.portfolio_choose_picture));
        // Child 0 of the photo row must be an ImageView holding a BitmapDrawable with a bitmap; a
        // failed cast or a null bitmap fails the test.
        assertNotNull(((BitmapDrawable) ((ImageView) ((ViewGroup) photoRow).getChildAt(0)).getDrawable()).getBitmap());
        type(edit.listView, R.string.portfolio_organisation, "Green Club HK");
        // saveButton sends only the changed organisation; the photo is not chosen again.
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.saveButton);
        AppTestSupport.settle();
        JsonObject edited = record("Beach clean-up");
        assertEquals("Green Club HK", edited.get("organization").getAsString());
        assertEquals(1, edited.getAsJsonArray("attachments").size());
        // Downloads the stored attachment from the test server and compares it byte for byte with
        // the file picked before the edit.
        try (InputStream stored = new URL(t.server.getBaseUrl() + edited.getAsJsonArray("attachments").get(0).getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), stored.readAllBytes());
        }
        // deleteButton asks for confirmation; after the positive button the record is gone from
        // the server, and the neutral button closes the result dialog.
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.deleteButton);
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, record("Beach clean-up"));
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        t.tapSideMenu(text(R.string.menu_logout));
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        t.login("teacher1", "teacher123");
        // The teacher's Portfolio menu offers the approval entry, which loads a web page.
        open((PortfolioMainFragment) t.tapHomeMenu("Portfolio"), R.string.portfolio_approve_student_records);
        url = Shadows.shadowOf(((PortfolioTeacherApprovalFragment) t.content()).webView).getLastLoadedUrl();
        // The approval URL carries a token and ends with the teacher's own userID, 301.
        assertTrue(url, url.contains("/portfolio/teacherApproval?access_token=") && url.endsWith("&userID=301"));
    }

    @Test
    public void aRecordWithoutAPhotoIsNotSent() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("student1", "student123");
        // The count is taken before the form is filled, so the refused send can be shown to add
        // nothing.
        int before = t.server.state("SLPActivities").getAsJsonArray().size();

        // Every field is filled except the photo, and the send raises the portfolio_no_attachment
        // dialog instead.
        newRecordForm();
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.actionButton);
        AppTestSupport.settle();
        assertTrue(AppTestSupport.dialogTexts().contains(text(R.string.portfolio_no_attachment)));
        assertEquals(before, t.server.state("SLPActivities").getAsJsonArray().size());
    }

    /** The school's server can't be reached when a new record is sent: the network error shows and the progress ends. */
    @Test
    public void aRecordThatCantBeSentShowsTheNetworkError() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("student1", "student123");

        attachPhoto(newRecordForm());
        // The server is stopped after the form and photo are ready and just before the send, so
        // only the upload request fails.
        t.server.stop();
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.actionButton);
        AppTestSupport.settle();
        assertTrue(AppTestSupport.dialogTexts().contains(text(R.string.network_error_message)));
        // The progress bar ends as GONE after the failure.
        assertEquals(View.GONE, t.controller.get().mProgressBar.getVisibility());
    }
}
