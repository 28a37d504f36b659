/*
 * Runs attendance and course screens for a teacher, a pupil and a parent against the test server.
 * startSchool sets the landing page and the attendance type on the server and only then starts the
 * app; endSemesterToday changes the semester afterwards, before login. side() opens a side-menu
 * entry and returns the page shown, and page() looks inside a pager for the child on a given date.
 * Results are checked both in the views and in the server state that the app's actions changed.
 */
package hk.ralteto.schoolinkdev.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import hk.ralteto.schoolinkdev.AppTestSupport;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMarkingFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendancePagerFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseAttendanceFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CoursePagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupStudentSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCourseTimetableFragment;

/** Job 10: attendance (lessons, marking page, check-in records) and course attendance with its reports. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceAndCourseTest {
    /**
     * Set only by startSchool, so each test has to call it before anything else; tearDown stops
     * it.
     */
    private AppTestSupport t;

    @After
    public void tearDown() {
        t.stop();
    }

    private static String text(int id) {
        // Looks strings up through the application, so the expected labels follow the same
        // resources the screens use.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The school's side menu (messages landing) with the given attendance type. */
    private void startSchool(int attendanceType) throws Exception {
        t = new AppTestSupport();
        JsonObject school = t.server.state("customer").getAsJsonObject();
        // Both settings go into the server's customer record before start(); landingPageType 0
        // makes the side menu usable, as the side() calls rely on.
        school.getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        school.getAsJsonObject("customerSetting").addProperty("attendanceType", attendanceType);
        t.server.setState("customer", school);
        t.start();
    }

    /** The course pagers still give the semester's last day, today, a page. */
    private void endSemesterToday() {
        JsonObject semester = t.server.state("activeSemester").getAsJsonObject();
        // LocalDate.toString gives ISO text such as yyyy-MM-dd, the form these date strings are
        // compared in.
        semester.addProperty("endDate", LocalDate.now().toString());
        t.server.setState("activeSemester", semester);
    }

    private Fragment side(int title) {
        // content() is read right after the tap, so it returns the fragment that the menu entry
        // opened.
        t.tapSideMenu(text(title));
        return t.content();
    }

    private static <T extends Fragment> T page(Fragment pager, Class<T> type, String date) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // A page counts only if it is of the wanted type and its calendarDate argument equals
            // the date; a page the pager has not created yet is not found.
            if (type.isInstance(f) && date.equals(f.getArguments().getString("calendarDate"))) {
                return type.cast(f);
            }
        }
        // The failure names the date that had no page.
        throw new AssertionError("No page for " + date);
    }

    @Test
    public void teacherTakesAttendanceAndCourseAttendance() throws Exception {
        startSchool(6);
        endSemesterToday();
        t.login("teacher1", "teacher123");

        AttendanceMainFragment attendance = (AttendanceMainFragment) side(R.string.menu_attendance);
        // The menu order is checked exactly, so the list position clicked next is the first entry.
        assertEquals(List.of(text(R.string.attendance_menu_teaching_classes), text(R.string.attendance_menu_all_classes),
                text(R.string.attendance_menu_all_special_day), text(R.string.attendance_menu_check_records),
                text(R.string.attendance_menu_activity)), attendance.menuItems);
        attendance.listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        AttendancePagerFragment lessonsPager = (AttendancePagerFragment) t.content();
        LocalDate weekday = LocalDate.now();
        // A Saturday or Sunday is moved to a weekday: forward to Monday, except in August, where
        // it steps back to Friday so it stays in the school year. For example, a Saturday in
        // August gives the Friday before it.
        while (weekday.getDayOfWeek().getValue() > 5) {
            // The pager holds one school year, September to August.
            weekday = weekday.plusDays(weekday.getMonthValue() == 8 ? -1 : 1);
        }
        // The pager moves by the day difference, one page per day; from a Saturday to a Monday
        // that is two pages on.
        lessonsPager.viewPager.setCurrentItem(lessonsPager.viewPager.getCurrentItem() + (int) (weekday.toEpochDay() - LocalDate.now().toEpochDay()));
        AppTestSupport.settle();
        AttendanceTimetableFragment lessons = page(lessonsPager, AttendanceTimetableFragment.class, weekday.toString());
        // Row 1, not row 0, holds the lesson, e.g. "1A Mathematics".
        assertEquals("1A Mathematics", AppTestSupport.rowTexts(lessons.getListView()).get(1));
        lessons.getListView().performItemClick(null, 0, 0);
        AppTestSupport.settle();
        String url = Shadows.shadowOf(((AttendanceMarkingFragment) t.content()).webView).getLastLoadedUrl();
        // The marking page URL must name teacher 301, group 1, the chosen weekday and the first
        // period's times.
        assertTrue(url, url.contains("/attendance/takeAttendance?access_token=") && url.endsWith(
                "&userID=301&groupID=1&date=" + weekday + "&periodTime=08:30:00-09:10:00"));

        CourseMainFragment course = (CourseMainFragment) side(R.string.menu_course);
        course.listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        // Today's page exists because endSemesterToday made today the semester's last day.
        CourseTimetableFragment today = page((CoursePagerFragment) t.content(), CourseTimetableFragment.class, LocalDate.now().toString());
        // A garbage collection between the reply and the drawing must not lose the period's course.
        System.gc();
        List<String> periods = AppTestSupport.rowTexts(today.getListView());
        // The first two rows are the period header and that period's course with its room.
        assertEquals(List.of("Period 1\n08:30 - 09:10", "Maths 1A\nRoom 101"), periods.subList(0, 2));
        today.getListView().performItemClick(null, 0, 0);
        AppTestSupport.settle();
        CourseAttendanceFragment marking = (CourseAttendanceFragment) t.content();
        // Taps grid cell 1 and saves with the activity's menu item, which the server then holds as
        // course attendance.
        marking.attendanceGrid.performItemClick(null, 1, 1);
        Shadows.shadowOf(t.controller.get()).clickMenuItem(R.id.save_attendance);
        AppTestSupport.settle();
        List<Integer> flags = new ArrayList<>();
        for (JsonElement e : t.server.state("courseAttendances").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("calendarID").getAsInt() == 3) {
                // Each record of calendar 3 is packed as userID*10+flag, e.g. user 201 with flag 0
                // gives 2010 and user 202 with flag 1 gives 2021; order follows the server array.
                flags.add(a.get("userID").getAsInt() * 10 + a.get("attendanceFlag").getAsInt());
            }
        }
        assertEquals(List.of(2010, 2021), flags);

        // The course menu is opened again; item 1 is the teacher's report list and item 2 the
        // mentor group path.
        course = (CourseMainFragment) side(R.string.menu_course);
        course.listView.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        assertTrue(AppTestSupport.rowTexts(((TeacherCourseReportMainFragment) t.content()).getListView()).contains("Maths 1A"));
        // Back returns to the course menu, so the same course fragment can be clicked again.
        t.controller.get().onBackPressed();
        AppTestSupport.settle();
        course.listView.performItemClick(null, 2, 2);
        AppTestSupport.settle();
        ((MentorGroupSelectionFragment) t.content()).listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        ((MentorGroupStudentSelectionFragment) t.content()).listView.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        ((CourseMainFragment) t.content()).listView.performItemClick(null, 1, 1);
        AppTestSupport.settle();
        CourseReportMainFragment report = (CourseReportMainFragment) t.content();
        // The report belongs to user 202 and holds a single report.
        assertEquals(202, report.user.userID);
        assertEquals(1, report.reports.size());
    }

    /**
     * A pupil who has not left yet: today's timetable shows the course, the check-in and "-" for
     * leaving, also when the semester ends today.
     */
    @Test
    public void studentsTimetableShowsTodaysCheckIn() throws Exception {
        startSchool(6);
        endSemesterToday();
        t.login("student1", "student123");

        ((CourseMainFragment) side(R.string.menu_course)).listView.performItemClick(null, 0, 0);
        AppTestSupport.settle();
        // t.content() is the course pager itself, searched here for today's page.
        SPCourseTimetableFragment today = page(t.content(), SPCourseTimetableFragment.class, LocalDate.now().toString());
        System.gc();
        assertEquals("MATH1 - Mathematics 1", AppTestSupport.rowTexts(today.listView).get(1));
        // Today's check-in time, with "-" for leaving, since the pupil has not left yet.
        assertEquals("07:49", today.timeToSchoolView.getText().toString());
        assertEquals("-", today.timeToLeaveView.getText().toString());
    }

    @Test
    public void parentSeesTheChildsCheckInsOfTheMonth() throws Exception {
        // Attendance type 2 is set here.
        startSchool(2);
        t.login("parent1", "parent123");

        CheckInRecordsFragment records = (CheckInRecordsFragment) side(R.string.menu_attendance_record);
        List<String> expected = new ArrayList<>(List.of(text(R.string.attendance_record_date)));
        // The first seven characters of the ISO date are the year and month, used as a prefix.
        String month = LocalDate.now().toString().substring(0, 7);
        for (JsonElement e : t.server.state("checkInRecords").getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            // Expected dates are those of user 201 in the current month, in server order, after
            // the header label.
            if (r.get("userID").getAsInt() == 201 && r.get("checkInDate").getAsString().startsWith(month)) {
                expected.add(r.get("checkInDate").getAsString());
            }
        }
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < records.tableLayout.getChildCount(); i++) {
            // The first text of each table row is its date; row 0 is the header.
            dates.add(AppTestSupport.texts(records.tableLayout.getChildAt(i)).get(0));
        }
        assertEquals(expected, dates);
    }
}
