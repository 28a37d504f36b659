/*
 * Pages through the current school year with one day per tab, from September 1 to August 31, and
 * each page holds an AttendanceTimetableFragment for that day. onActivityCreated works out the
 * year bounds, attaches the adapter and the tab strip, and jumps to today's page. The adapter
 * turns a page position into a date by adding that many days to startDate.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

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
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.Calendar;

import org.joda.time.DateTime;

public class AttendancePagerFragment extends BaseFragment {

    public ViewPager viewPager;
    public CenterablePageSlidingTabStrip tabStrip;
    public TimetablePageAdapter pageAdapter;

    /**
     * Both bounds are yyyy-MM-dd strings that the adapter parses for the page count, the titles
     * and the page dates.
     */
    public String startDate;
    public String endDate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Calendar rightNow = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to get 1 to 12.
        int month = rightNow.get(Calendar.MONTH) + 1;
        int year = rightNow.get(Calendar.YEAR);
        // The year starts in September: in month 10 of year Y the range is Y-09-01 to (Y+1)-08-31,
        // while in month 3 of year Y it is (Y-1)-09-01 to Y-08-31.
        int startYear = month >= 9 ? year : (year - 1);
        int endYear = month >= 9 ? (year + 1) : year;
        startDate = String.format("%d-%02d-%02d", startYear, 9, 1);
        endDate = String.format("%d-%02d-%02d", endYear, 8, 31);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pageAdapter = new TimetablePageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        tabStrip.setViewPager(viewPager);

        String today = (new DateTime()).toString("yyyy-MM-dd");
        // Today's page index is its day offset from startDate, which matches how getItem adds
        // position days to startDate.
        viewPager.setCurrentItem(DateTimeHelper.getDateDiff(startDate, today));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendance_pager, null);

        // The views are looked up here so they exist before onActivityCreated wires in the
        // adapter.
        viewPager = (ViewPager)view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip)view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_teaching_classes);
    }

    public class TimetablePageAdapter extends FragmentStatePagerAdapter {

        public TimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the day difference plus one, so August 31 has its own page.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the course date format, while the page content uses yyyy-MM-dd for the
            // same date.
            DateTime date  = (new DateTime(startDate)).plusDays(position);
            return date.toString(DateTimeHelper.getCourseDateFormatter());
        }

        @Override
        public Fragment getItem(int position) {
            DateTime date = (new DateTime(startDate)).plusDays(position);
            // The yyyy-MM-dd string is the date the timetable page sends to the lessons API.
            String calendarDate = date.toString("yyyy-MM-dd");
            return AttendanceTimetableFragment.createForDate(calendarDate);
        }
    }
}
