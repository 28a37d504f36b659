/*
 * Lists a teacher's course attendance reports and opens one when tapped. onActivityCreated posts
 * the default user's ID to /api/getAttendanceReportTeacher. It parses each entry of the response's
 * courseGroups array into the shared reports list, then sets the list adapter and hides progress
 * on the UI thread. Each row shows the group, the unit and the current percentage as a badge. A
 * tap pushes TeacherCourseReportLessonOverViewFragment with the chosen report serialized under
 * "cart", the key that the overview and details fragments read. The network callback fills
 * reports; the adapter and the click handler read it.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import support.common.callback.notifier.CallbackNotifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.base.ProgressVisibilityTask;
import hk.ralteto.schoolinkdev.base.HideProgressTask;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.TeacherAttendanceReportResponseHandler;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

import okhttp3.FormBody;

public class TeacherCourseReportMainFragment extends BaseListFragment {
    public ArrayList<CourseAttendanceReportTeacher> reports;
    public LinearLayout contentLayout;

    /**
     * Reads the fragment's reports list on each call, not a copy. It is created only after the
     * callback has filled that list.
     */
    public class TeacherCourseReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The BadgeView is created, colored, sized and shown only when a row is first
            // inflated. Recycled rows get it back from the tag and only update its text.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_attendance_report_teacher_main, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);
                holder.percentageBadge = new BadgeView(getActivity(), convertView.findViewById(R.id.percentage));
                holder.percentageBadge.setBadgeBackgroundColor(-1799580);
                holder.percentageBadge.setTextSize(15.5f);
                holder.percentageBadge.show();
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The arrow style is applied on every bind, so recycled rows get it as well.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            CourseAttendanceReportTeacher report = reports.get(position);

            holder.titleText.setText(report.courseGroupName);
            holder.subtitleText.setText(report.courseUnitName);
            // Two decimals in the default locale, so 75.0 shows as "75.00%".
            holder.percentageBadge.setText(String.format("%.2f", report.currentPercentage) + "%");

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_course_timetable, null);

        // contentLayout is the layout with android.R.id.empty. onActivityCreated hides it before
        // the request and makes it visible again afterwards.
        contentLayout = (LinearLayout) rootView.findViewById(android.R.id.empty);

        return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new list each time the activity is created, so a recreated view starts empty and does
        // not append to earlier results.
        reports = new ArrayList<CourseAttendanceReportTeacher>();
        contentLayout.setVisibility(LinearLayout.INVISIBLE);
        reports.clear();

        // A progress-visibility task is posted before the request. Both branches of the callback
        // below end by posting HideProgressTask.
        runOnUiThread(new ProgressVisibilityTask(this, false));

        // Requires a default user to be present; its ID is the only field sent.
        int userID = AppUser.getDefaultUser().userID;

        FormBody.Builder f = new FormBody.Builder();

        // The user ID goes into the form as the field "userID". The response passes through
        // TeacherAttendanceReportResponseHandler before it reaches the callback below.
        APIHttpClient.post("/api/getAttendanceReportTeacher", CallbackNotifier.addIntField(userID, f, "userID"), new TeacherAttendanceReportResponseHandler(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                // On failure, progress is hidden and a network error dialog is shown. reports
                // stays empty and no adapter is set.
                e.printStackTrace();
                runOnUiThread(new HideProgressTask(TeacherCourseReportMainFragment.this));
                UIHelpers.showNetworkErrorDialog(getActivity(), null);
            }

            @Override
            public void onData(JsonElement json) {
                // The response must be a JSON object holding a courseGroups array. An empty array
                // adds nothing, yet the adapter is still set below, so the list shows zero rows.
                JsonObject j = json.getAsJsonObject();

                if (j.get("courseGroups").getAsJsonArray().size() > 0) {
                    JsonArray array = j.get("courseGroups").getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject o = array.get(i).getAsJsonObject();
                        CourseAttendanceReportTeacher data = APIHttpClient.parseObject(o, CourseAttendanceReportTeacher.class);
                        reports.add(data);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is set on the UI thread even when reports is empty.
                        setListAdapter(new TeacherCourseReportAdapter());
                        runOnUiThread(new HideProgressTask(TeacherCourseReportMainFragment.this));
                    }
                });
            }
        }));

        contentLayout.setVisibility(LinearLayout.VISIBLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (reports != null) {
            // position indexes reports in the same order the adapter uses.
            CourseAttendanceReportTeacher attendanceReport = reports.get(position);

            Fragment overviewFragment = new TeacherCourseReportLessonOverViewFragment();
            Bundle bundle = new Bundle();
            // "cart" is the key TeacherCourseReportLessonOverViewFragment reads in
            // onActivityCreated.
            bundle.putSerializable("cart", attendanceReport);
            overviewFragment.setArguments(bundle);

            // The host activity must be a BaseActionBarActivity, or this cast throws
            // ClassCastException.
            BaseActionBarActivity me = (BaseActionBarActivity) getActivity();
            me.pushContent(overviewFragment);
        }
    }

    public static class ViewHolder
    {
        public BadgeView percentageBadge;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView arrow;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on every resume.
        setTitle(R.string.course_attendance);
    }
}
