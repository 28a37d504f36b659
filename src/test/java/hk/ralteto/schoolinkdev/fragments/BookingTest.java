/*
 * Drives the room booking screens as a logged-in teacher against the AppTestSupport server.
 * requestHall walks the booking menu to the new request form, fills each field through form rows
 * and choice dialogs, and presses Next to reach the resource date list. The tests then submit and
 * check the stored request, see a clashing booking refused with nothing stored, resume the menu
 * twice before its replies arrive, and recreate the activity to see a picked date kept. The
 * server's request list is counted before and after to tell whether a request was stored.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.booking.BookableResourcesFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingNewRequestFragment;
import hk.ralteto.schoolinkdev.fragments.booking.MyBookingsFragment;

/** Job 9: a teacher books a room; a room already booked for that time is refused. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    private AppTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new AppTestSupport();
        t.start();
        t.login("teacher1", "teacher123");
    }

    @After
    public void tearDown() {
        t.stop();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The booking menu of a teacher: the fixed rows, the manage row and the server's page. */
    private static List<String> menuRows() {
        // Order matters: the three fixed rows, then the manage row, added only while exactly three
        // rows exist, then the server's page titles.
        return List.of(text(R.string.booking_menu_timetable), text(R.string.booking_menu_new_request),
                text(R.string.booking_menu_my_bookings), text(R.string.booking_menu_manage_bookings), "Booking Rules");
    }

    /** Picks the date on the new request form's calendar date row. */
    private static void pickDate(ListView form, LocalDate date) {
        AppTestSupport.formRow(form, text(R.string.booking_calendar_date)).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so March, month value 3, is set as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
    }

    /** Fills the new request form for the Hall, one period on the given date, and presses Next. */
    private BookableResourcesFragment requestHall(LocalDate date, String period) {
        BookingMainFragment main = (BookingMainFragment) t.tapHomeMenu("Booking");
        assertEquals(menuRows(), AppTestSupport.rowTexts(main.listView));
        // Position 1 is the new request row.
        main.listView.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        ListView form = ((BookingNewRequestFragment) t.content()).listView;
        AppTestSupport.formRow(form, text(R.string.booking_resource_type)).performClick();
        AppTestSupport.choose("Rooms");
        AppTestSupport.formRow(form, text(R.string.booking_resource)).performClick();
        AppTestSupport.choose("Hall");
        pickDate(form, date);
        AppTestSupport.formRow(form, text(R.string.booking_time_type)).performClick();
        AppTestSupport.choose(text(R.string.booking_timetable_periods));
        AppTestSupport.formRow(form, text(R.string.booking_start_period)).performClick();
        AppTestSupport.choose(period);
        AppTestSupport.formRow(form, text(R.string.booking_end_period)).performClick();
        AppTestSupport.choose(period);
        ((EditText) ((ViewGroup) AppTestSupport.formRow(form, text(R.string.booking_purpose))).getChildAt(1)).setText("Choir practice");
        ((EditText) ((ViewGroup) AppTestSupport.formRow(form, text(R.string.booking_remarks))).getChildAt(1)).setText("Piano needed");
        // The action button here is Next, which leaves the form for the resource date list.
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.actionButton);
        AppTestSupport.settle();
        return (BookableResourcesFragment) t.content();
    }

    @Test
    public void teacherBooksTheHallForAPeriod() throws Exception {
        // Counted first, so the new request can be found at index before.
        int before = t.server.state("bookingRequests").getAsJsonArray().size();

        requestHall(LocalDate.now().plusDays(2), "Period 2 (09:30:00 - 10:10:00)");
        // On the date list the action button submits; the positive dialog button then confirms it.
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.actionButton);
        AppTestSupport.settle();
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        JsonArray requests = t.server.state("bookingRequests").getAsJsonArray();
        assertEquals(before + 1, requests.size());
        JsonObject saved = requests.get(before).getAsJsonObject();
        assertEquals(1, saved.get("resourceID").getAsInt());
        assertEquals(LocalDate.now().plusDays(2).toString(), saved.get("calendarDate").getAsString());
        // Matches the start shown in the Period 2 label.
        assertEquals("09:30:00", saved.get("startTime").getAsString());
        assertEquals("Choir practice", saved.get("bookingPurpose").getAsString());
        assertTrue(AppTestSupport.dialogTexts().contains(text(R.string.booking_success_message)));
        // Closing the success dialog returns to the booking menu, where position 2 opens My
        // Bookings in a web view with the access token.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        ((BookingMainFragment) t.content()).listView.performItemClick(null, 2, 2);
        AppTestSupport.settle();
        String url = Shadows.shadowOf(((MyBookingsFragment) t.content()).webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(t.server.getBaseUrl()) && url.contains("/booking/myBookings?access_token="));
    }

    @Test
    public void aHallAlreadyBookedForThatTimeCannotBeBooked() throws Exception {
        int before = t.server.state("bookingRequests").getAsJsonArray().size();

        // Tomorrow's Period 1 is already taken, so the date list warns and row 1 names the
        // existing booker in brackets.
        BookableResourcesFragment dates = requestHall(LocalDate.now().plusDays(1), "Period 1 (08:30:00 - 09:10:00)");
        assertTrue(AppTestSupport.dialogTexts().contains(text(R.string.booking_not_all_avail_message)));
        assertTrue(AppTestSupport.rowTexts(dates.listView).toString(),
                AppTestSupport.rowTexts(dates.listView).get(1).contains("(Wong Mei Ling)"));
        // No action button is offered, and the server's request count stays the same.
        assertNull(Shadows.shadowOf(t.controller.get()).getOptionsMenu().findItem(R.id.actionButton));
        assertEquals(before, t.server.state("bookingRequests").getAsJsonArray().size());
    }

    /** The menu comes back to the front twice before its lists arrive: each row is still listed once. */
    @Test
    public void menuResumedTwiceListsEachRowOnce() throws Exception {
        BookingMainFragment main = (BookingMainFragment) t.tapHomeMenu("Booking");

        // Two pause and resume cycles happen before any reply is handled; afterwards the list must
        // still show each row once, in the usual order.
        t.controller.pause().resume();
        t.controller.pause().resume();
        AppTestSupport.settle();

        assertEquals(menuRows(), AppTestSupport.rowTexts(main.listView));
    }

    /** A date picked on the new request form stays picked when the screen turns. */
    @Test
    public void pickedDateStaysWhenTheScreenTurns() throws Exception {
        ((BookingMainFragment) t.tapHomeMenu("Booking")).listView.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        LocalDate date = LocalDate.now().plusDays(3);
        pickDate(((BookingNewRequestFragment) t.content()).listView, date);

        // Recreating rebuilds the activity and its fragments; the form must restore the picked
        // date.
        t.controller.recreate();
        AppTestSupport.settle();

        // The row holds a Date, so it is turned back into a local date in the system zone before
        // comparing.
        Date shown = (Date) ((BookingNewRequestFragment) t.content()).calendarDateRow.getValue().getValue();
        assertEquals(date, shown.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
}
