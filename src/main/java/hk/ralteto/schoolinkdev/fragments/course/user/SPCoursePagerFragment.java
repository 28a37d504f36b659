/*
 * Shows one user's timetable as a swipeable strip of day pages spanning the active semester.
 * onCreateView binds the pager and tab strip. onActivityCreated then reads the target user, loads
 * the active semester and, only if one exists, attaches the adapter and jumps to today's page. The
 * inner adapter maps each position to the semester start plus that many days, building a timetable
 * fragment and a title for that date.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

/**
 * Course Tab
 * List the Course / Attendance by Date
 * Pages start from the semester start
 *
 */
public class SPCoursePagerFragment extends BaseFragment {

    /**
     * Created and attached only when an active semester exists; otherwise the pager has no
     * adapter.
     */
    public CourseTimetablePageAdapter pagerAdapter;
    public ViewPager pager;
    public CenterablePageSlidingTabStrip tabStrip;
    /**
     * Dates held as "yyyy-MM-dd" strings copied from the semester; the adapter rebuilds every page
     * date from semesterStart.
     */
    public String semesterStart, semesterEnd;
    public CourseSemesters semester;

    // Target User
    public AppUser user;

    public SPCoursePagerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read Parameter
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            // Without arguments the fragment shows the default user's own timetable.
            user = AppUser.getDefaultUser();
        }

        semester = CourseSemesters.getActiveSemester();
        if (semester != null) {
            semesterStart = semester.startDate;
            semesterEnd = semester.endDate;


            // Link with Pager
            pagerAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            // Relies on onCreateView having run first, since pager and tabStrip are only assigned
            // there.
            pager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(pager);
            // Opens on today's page: the position is the day difference from semester start to
            // today, which matches getItem's start-plus-position dating, so ten days after start
            // gives position 10.
            pager.setCurrentItem(DateTimeHelper.getDateDiff(semesterStart, new DateTime().toString("yyyy-MM-dd")));

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // LIFECYCLE METHOD


        View rootView = inflater.inflate(R.layout.fragment_course_attendance_pager, null);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) rootView.findViewById(R.id.tabs);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Viewing one's own timetable shows the plain title; another user's view appends that
        // user's name.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_timetable);
        } else {
            setTitle(getString(R.string.course_timetable) + " - " + user.getName());
        }
    }


    public class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {
        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page count is the day span between start and end dates, both dates included;
            // pages must stay in step with getItem's start-plus-position dating.
            return DateTimeHelper.getDateDiff(semesterStart, semesterEnd) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a fresh fragment for semester start plus position days, so position 3 is
            // three days after start, passed with the target user's ID.
            return SPCourseTimetableFragment.newInstance(new DateTime(semesterStart).plusDays(position).toString("yyyy-MM-dd"), user.userID);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime selectedDate = new DateTime(semesterStart);
            // Looks up the calendar entry for this page's date; no entry means the day has no
            // timetable.
            SemesterCalendars calendar = SemesterCalendars.findCalendar(selectedDate.plusDays(position).toString("yyyy-MM-dd"));



            TimetableDays day = calendar != null ?  TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID)) : null;


            // Days with no calendar entry are titled "Holiday"; other days use the timetable day's
            // name after the formatted date.
            String weekName = calendar == null ? "Holiday" : day.dayName;
            return selectedDate.plusDays(position).toString(DateTimeHelper.getCourseDateFormatter())+  " " + weekName;
        }


    }


}
