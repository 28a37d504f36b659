/*
 * Shows the active semester as a swipeable pager with one timetable page per day and a tab strip
 * of dates. onCreateView finds the pager and tab strip, and onActivityCreated then reads the
 * semester dates, attaches the adapter, binds the tabs and jumps to today's page. The adapter
 * turns each position into a date by adding that many days to startDate, so both dates must be set
 * before it is attached; with no active semester nothing is attached.
 */
package hk.ralteto.schoolinkdev.fragments.course;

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
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class CoursePagerFragment extends BaseFragment {
    public CourseTimetablePageAdapter pageAdapter;
    public ViewPager pager;
    public CenterablePageSlidingTabStrip tabStrip;
    /**
     * Semester bounds as date strings parsed by new DateTime; endDate is only read for the page
     * count.
     */
    public String startDate, endDate;
    public CourseSemesters semester;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        semester = CourseSemesters.getActiveSemester();

        if (semester != null) {
            startDate = semester.startDate;
            endDate = semester.endDate;

            pageAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            pager.setAdapter(pageAdapter);
            tabStrip.setViewPager(pager);
            // Today's page is its day offset from startDate, so a semester that began 3 days ago
            // opens on page 3; ViewPager clamps offsets outside the page range to the first or
            // last page.
            int dayDiff = DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd"));
            pager.setCurrentItem(dayDiff);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_pager, null);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_course);
    }

    public class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {

        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page count is the day difference of start and end plus one, so e.g. 09-01 to 09-03
            // gives 3 pages and the end day itself has a page.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is startDate itself; each page gets a fresh timetable fragment built from
            // its "yyyy-MM-dd" date.
            DateTime date = new DateTime(startDate).plusDays(position);
            return CourseTimetableFragment.create(date.toString("yyyy-MM-dd"));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The local startDate hides the field, hence the outer-class qualifier.
            DateTime startDate = new DateTime(CoursePagerFragment.this.startDate);
            DateTime date = startDate.plusDays(position);
            String pageTitle = date.toString(DateTimeHelper.getCourseDateFormatter());
            return pageTitle;
        }
    }
}
