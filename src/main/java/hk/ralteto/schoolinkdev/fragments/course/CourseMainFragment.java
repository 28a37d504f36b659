/*
 * Builds the course menu for one user and sends each tap to the matching course screen.
 * onActivityCreated picks the user, shows progress, loads the active semester and then all
 * courses; each load moves on whether it succeeds or fails, so the menu is built even when a load
 * fails. showMenuItems fills menuItems in a fixed order that onItemClick relies on: timetable,
 * attendance, then mentor and activities only for users who can mark attendance. onResume adds the
 * user's name to the title when the user is not the default user.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;

public class CourseMainFragment extends BaseCommonListFragment {

    public AppUser user;
    public ArrayList<String> menuItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A "userID" argument wins over a serialized "appUser"; only a missing bundle falls back
        // to the default user.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                this.user = AppUser.findUser(getArguments().getInt("userID"));
            } else if (getArguments().containsKey("appUser")) {
                this.user = (AppUser) getArguments().getSerializable("appUser");
            }
        } else {
           this.user = AppUser.getDefaultUser();
        }

        // menuItems starts empty here and is only appended to by showMenuItems.
        this.menuItems = new ArrayList<>();

        showProgress(false);
        // The semester result is not checked; courses are loaded in both callbacks, so a semester
        // failure never blocks the menu.
        AppManager.loadActiveSemester(new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                loadCourses(CourseMainFragment.this);
            }

            @Override
            public void onSuccess() {
                loadCourses(CourseMainFragment.this);
            }
        });

    }

    /**
     * Both outcomes hide the progress view and build the menu, so a failed course load still
     * leaves a usable menu.
     */
    private void loadCourses(final CourseMainFragment fragment){
        AppManager.getAllCourses(new AppManager.CompletionCallback() {

            @Override
            public void onFailure() {
                fragment.hideProgress();
                fragment.showMenuItems(fragment);

            }

            @Override
            public void onSuccess() {
                fragment.hideProgress();
                fragment.showMenuItems(fragment);

            }


        });


    }

    private void showMenuItems(final CourseMainFragment fragment){
        // The menu and adapter are built inside a posted runnable, and building is skipped when
        // the fragment has no activity.
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() != null) {
                    CustomerInfo defaultCustomer = CustomerInfo.getDefaultCustomer(application);
                    fragment.menuItems.add(getString(R.string.course_timetable));
                    fragment.menuItems.add(getString(R.string.course_attendance));
                    // List positions follow insertion order: 0 timetable, 1 attendance, 2 mentor,
                    // 3 activities when present.
                    if (user.canMarkAttendance()) {
                        fragment.menuItems.add(getString(R.string.course_mentor));

                        if (defaultCustomer.hasCourseActivityModule()) {
                            fragment.menuItems.add(getString(R.string.course_activities));
                        }
                    }

                    fragment.listView.setAdapter(new CommonListArrowAdapter(getActivity(), fragment.menuItems));

                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Fragment f;
        // Staff open CoursePagerFragment, which reads only the active semester; other users get
        // the student pager with this user passed as "appUser".
        if (i == 0) {
            if (user.canMarkAttendance())
                f = new CoursePagerFragment();
            else {
                f = new SPCoursePagerFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("appUser", user);
                f.setArguments(bundle);
            }
            pushFragment(f);
        } else if (i == 1) {
            if (user.canMarkAttendance())
                f = new TeacherCourseReportMainFragment();
            else {
                f = new CourseReportMainFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("appUser", user);
                f.setArguments(bundle);
            }
            pushFragment(f);
        } else if (i == 2) {
            if (user.canMarkAttendance()){
                // The mentor screen is always built for the default user, not for this.user.
                pushFragment(MentorGroupSelectionFragment.newInstance(AppUser.getDefaultUser()));
            }
        } else {
            // Positions past 2 are matched by label, so only the activities entry opens a screen.
            if (menuItems.get(i).equals(getString(R.string.course_activities))) {
                pushFragment(new CourseActivityAttendanceFragment());
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The plain title is used when viewing the default user; otherwise the user's name is
        // appended after " - ".
        if (AppUser.getDefaultUser().userID == this.user.userID)
            setTitle(R.string.menu_course);
        else
            setTitle(getString(R.string.menu_course) + " - " + this.user.getName());
    }
}
