/*
 * Pages through every course unit report, one CourseReportListItemFragment per page, starting at
 * the tapped index. onCreateView reads the user ID and the report list from the arguments and
 * binds the pager. onActivityCreated, which runs afterwards, attaches the adapter and jumps to the
 * start position. A negative user ID selects the default user; otherwise the user is looked up by
 * ID. The title shows the user's name when that user is not the default user.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;

import java.util.ArrayList;

public class CourseUnitDetailPagerFragment extends BaseFragment {


    public AppUser user;
    public ArrayList<CourseAttendanceReport> reports;

    public ViewPager pager;
    public CourseUnitDetailPageAdapter pagerAdapter;


    public static CourseUnitDetailPagerFragment newInstance(int userID, int start, ArrayList<CourseAttendanceReport> reports) {
        Bundle b = new Bundle();
        b.putInt("userID", userID);
        b.putInt("startPosition", start);
        b.putSerializable("jsonObject", reports);
        CourseUnitDetailPagerFragment f = new CourseUnitDetailPagerFragment();
        f.setArguments(b);
        return f;
    }



    /**
     * Each page is built from reports on demand and receives its index and the page count, which
     * it uses to decide which arrows to show.
     */
    public class CourseUnitDetailPageAdapter extends FragmentStatePagerAdapter {

        public CourseUnitDetailPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Fragment getItem(int i) {
            return CourseReportListItemFragment.newInstance(reports.get(i), i, reports.size());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new CourseUnitDetailPageAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // This runs after the adapter is attached, because the pager has no pages to select before
        // that.
        pager.setCurrentItem(getArguments().getInt("startPosition"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_course_report_pager, null);
        pager = v.findViewById(R.id.pager);
        pager.setClickable(false);

        int uid = getArguments().getInt("userID");
        // A negative ID means the default user; any other ID is resolved through findUser.
        if(uid < 0) {
            user = AppUser.getDefaultUser();
        } else {
            user = AppUser.findUser(getArguments().getInt("userID"));
        }

        // Same list instance that the adapter counts and indexes, so page count equals
        // reports.size().
        reports = (ArrayList<CourseAttendanceReport>)getArguments().getSerializable("jsonObject");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null user gets the plain attendance title without a name.
        if(user != null) {
            if (AppUser.getDefaultUser().userID == user.userID) {
                setTitle(R.string.course_attendance);
            } else {
                setTitle(getString(R.string.course_attendance) + " - " + user.getName());
            }
        } else {
            setTitle(R.string.course_attendance);
        }
    }
}
