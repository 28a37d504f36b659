/*
 * Builds the attendance menu for the default user. Users who can mark attendance get options from
 * the attendance settings, then an away-activity option from a second request, and populateList
 * appends the related users last. Other users get only the related users. onItemClick maps a row
 * back to a screen by its label text, or to a related user by its index, and pushes that fragment.
 * When there are no rows at all, the current user's own records open instead.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Attendance
 */
public class AttendanceMainFragment extends BaseCommonListFragment {

    public AppUser currentUser;
    /**
     * Holds row labels in display order: setting options, then the activity option, then related
     * user names; onItemClick relies on this order.
     */
    public ArrayList<String> menuItems;
    /**
     * Set in populateList; the last relatedUsers.size() rows of menuItems match it in order.
     */
    public List<AppUser> relatedUsers;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUser = AppUser.getDefaultUser();
        menuItems = new ArrayList<String>();

        // Only users who can mark attendance trigger the two network requests; the rest go
        // straight to populateList with an empty menu.
        if (currentUser.canMarkAttendance()) {
            showProgress();
            AppManager.getAttendanceSetting(currentUser.userID, new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    // A failed settings request still continues to the away options, so the menu
                    // holds at most the activity option and the related users.
                    hideProgress();
                    loadAwayOptions();
                }

                @Override
                public void onData(final JsonElement jsonElement) {
                    hideProgress();
                    if (jsonElement != null) {
                        final JsonObject settings = jsonElement.getAsJsonObject();
                        // Each setting adds its option when APIHelper.isTrue accepts the value;
                        // the checks run in a fixed order, which sets the row order.
                        if (APIHelper.isTrue(settings.get("takeBySchedule"))) {
                            menuItems.add(getString(R.string.attendance_menu_teaching_classes));
                        }
                        if (APIHelper.isTrue(settings.get("takeByClass"))) {
                            menuItems.add(getString(R.string.attendance_menu_all_classes));
                        }
                        if (APIHelper.isTrue(settings.get("takeByGroup"))) {
                            menuItems.add(getString(R.string.attendance_menu_all_groups));
                        }
                        if (APIHelper.isTrue(settings.get("takeByUserGroup"))) {
                            menuItems.add(getString(R.string.attendance_menu_all_user_groups));
                        }
                        if (APIHelper.isTrue(settings.get("takeBySpecialDay"))) {
                            menuItems.add(getString(R.string.attendance_menu_all_special_day));
                        }
                        if (APIHelper.isTrue(settings.get("viewClassAttendanceRecord"))) {
                            menuItems.add(getString(R.string.attendance_menu_check_records));
                        }
                    }

                    // loadAwayOptions runs after the settings are added so the activity option
                    // follows them.
                    loadAwayOptions();
                }
            });
        } else {
            populateList();
        }
    }

    /**
     * Asks whether the user can view away activities, adds that option if so, then posts
     * populateList to the UI thread so the list view is changed there.
     */
    public void loadAwayOptions() {
        int userID = currentUser.userID;

        AppManager.getAwayOptions(userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateList();
                    }
                });
            }

            @Override
            public void onData(JsonElement jsonElement) {
                System.out.println(jsonElement);
                hideProgress();
                if (jsonElement != null) {
                    // Requires a canView field in the response; when it is false the option is
                    // left out but the list is still built.
                    if (jsonElement.getAsJsonObject().get("canView").getAsBoolean()) {
                        menuItems.add(getString(R.string.attendance_menu_activity));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateList();
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends related user names after the existing rows and shows the list, or, if no rows exist,
     * replaces this screen with the current user's own records.
     */
    public void populateList() {
        relatedUsers = AppUser.getRelatedUsers();

        for(AppUser relatedUser: relatedUsers) {
            menuItems.add(relatedUser.getName());
        }

        if (menuItems.size() > 0) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
        } else {    // auto jump to student records if only a student

            Bundle bundle = new Bundle();
            bundle.putInt("studentUserID", currentUser.userID);

            StudentRecordsFragment fragment = new StudentRecordsFragment();
            fragment.setArguments(bundle);

            switchFragment(fragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentUser.canMarkAttendance()) {
            // Rows are identified by their label text, so each label must differ from the others
            // and from any user name.
            String clickedText = menuItems.get(position);
            if (clickedText.equals(getString(R.string.attendance_menu_teaching_classes))) {
                pushFragment(new AttendancePagerFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_all_classes))) {
                pushFragment(new AttendanceClassesFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_all_groups))) {
                pushFragment(new AttendanceGroupsFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_all_user_groups))) {
                pushFragment(new AttendanceUserGroupsFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_check_records))) {
                pushFragment(new AttendanceRecordsFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_activity))) {
                pushFragment(new AttendanceActivityFragment());
            }
            else if (clickedText.equals(getString(R.string.attendance_menu_all_special_day))) {
                pushFragment(new AttendanceSpecialDayFragment());
            }
            else {  // students
                // Related users sit at the end of menuItems, so subtracting the number of option
                // rows gives their index; with 3 options and 2 users the size is 5, and position 4
                // becomes 4 - 3 = 1.
                int offset = (menuItems.size() - relatedUsers.size());
                position -= offset;
                AppUser selectedStudent = relatedUsers.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("studentUserID", selectedStudent.userID);

                StudentRecordsFragment recordsFragment = new StudentRecordsFragment();
                recordsFragment.setArguments(bundle);

                pushFragment(recordsFragment);
            }
        } else {    // parents' student list
            // Without marking rights menuItems holds only related user names, so the position
            // indexes relatedUsers directly.
            AppUser student = relatedUsers.get(position);
            Bundle studentArgs = new Bundle();
            studentArgs.putInt("studentUserID", student.userID);

            //push student records fragment
            StudentRecordsFragment fragment = new StudentRecordsFragment();
            fragment.setArguments(studentArgs);

            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_attendance);
    }

}
