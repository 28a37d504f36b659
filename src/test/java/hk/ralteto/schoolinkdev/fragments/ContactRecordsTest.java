/*
 * A parent logs in and fills the contact record form for their child, adding text and a gallery
 * photo. The parent confirms with their password, and the test checks the record the server
 * stored. The parent then logs out and a teacher logs in, finds that record in the history list by
 * recordID, opens it and marks it read. The server's readUserID and the hidden button confirm the
 * mark.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsDetailFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsFormFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsListFragment;

/** Job 8: a parent sends a contact record with a photo; a teacher reads it and marks it. */
@RunWith(RobolectricTestRunner.class)
public class ContactRecordsTest {
    /**
     * Harness for the running test; the test assigns it, and tearDown stops it.
     */
    private AppTestSupport t;

    @After
    public void tearDown() {
        t.stop();
    }

    /**
     * Resolves a string resource, so UI texts are matched in the app's language rather than as
     * literals.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void parentSendsRecordAndTeacherMarksIt() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("parent1", "parent123");

        ContactRecordMainFragment main = (ContactRecordMainFragment) t.tapHomeMenu("Contact Records");
        // Item 0 of the parent's contact menu opens the new record form.
        main.listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        ContactRecordsFormFragment form = (ContactRecordsFormFragment) t.content();
        // The student spinner comes preselected with the parent's child from the seeded data.
        assertEquals("Chan Siu Ming", form.studentSpinner.getSelectedItem());
        form.contentEdit.setText("Ming has a cough and will rest at home today.");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.attachButton.performClick();
        AppTestSupport.choose(text(R.string.choose_image_gallery));
        File note = File.createTempFile("note", ".png");
        Files.write(note.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        t.answerPicker(note);
        form.sendButton.performClick();
        // Send opens a dialog with a password field; the parent's password is typed in and the
        // positive button pressed.
        AppTestSupport.settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("parent123");
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The new record is taken as the last element of this array. Its size is reused later,
        // both as the count the teacher's list must show and as the index for re-reading the
        // record.
        JsonArray records = t.server.state("contactRecords").getAsJsonArray();
        JsonObject sent = records.get(records.size() - 1).getAsJsonObject();
        // The record is tied to user 201, the child chosen in the spinner, and carries the typed
        // text and an uploaded attachment path.
        assertEquals(201, sent.get("relatedUserID").getAsInt());
        assertEquals("Ming has a cough and will rest at home today.", sent.get("content").getAsString());
        assertTrue(sent.get("attachmentFile").getAsString().startsWith("/uploads/"));

        // The success dialog's neutral button closes it. Back then leaves the module, and the
        // logout item's confirmation is accepted.
        assertTrue(AppTestSupport.dialogTexts().contains(text(R.string.contact_records_success_message)));
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        t.tapSideMenu(text(R.string.menu_logout));
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        t.login("teacher1", "teacher123");
        main = (ContactRecordMainFragment) t.tapHomeMenu("Contact Records");
        // For a teacher, the contact menu holds a single entry, the history list.
        assertEquals(List.of(text(R.string.contact_records_history_title)), main.titles);
        main.listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        ContactRecordsListFragment list = (ContactRecordsListFragment) t.content();
        // The teacher's list shows every stored record: as many as the server held right after the
        // send.
        assertEquals(records.size(), list.records.size());
        int row = 0;
        // Steps through rows until the recordID matches the sent record; if it is absent, get
        // throws and fails the test.
        while (list.records.get(row).recordID != sent.get("recordID").getAsInt()) {
            row++;
        }
        // Clicks the matching row, with both position and id set to its index.
        list.getListView().performItemClick(null, row, row);
        AppTestSupport.settle();
        ContactRecordsDetailFragment detail = (ContactRecordsDetailFragment) t.content();
        assertEquals("Ming has a cough and will rest at home today.", detail.contentView.getText().toString());
        detail.markReadButton.performClick();
        AppTestSupport.settle();
        // The positive button confirms the mark-read dialog opened by the button.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Re-reads the server state at the same index, because marking changes the stored object.
        // readUserID 301 is the teacher who marked it.
        JsonObject marked = t.server.state("contactRecords").getAsJsonArray().get(records.size() - 1).getAsJsonObject();
        assertEquals(301, marked.get("readUserID").getAsInt());
        // Once the record is marked, the button is hidden as GONE.
        assertEquals(View.GONE, detail.markReadButton.getVisibility());
    }
}
