/*
 * Shows one lesson's attendance from a teacher course report. onCreateView reads the serialized
 * report and a lesson index from the arguments, then builds a schedule map and a semester calendar
 * that carry only that lesson's keys. onActivityCreated fills the header and asks AppManager for
 * the lesson's attendances. It parses the returned JSON array into CourseAttendances and binds
 * them to the grid on the UI thread. onCreateView must run first, because onActivityCreated reads
 * the views and the lesson fields it sets.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class TeacherCourseReportLessonDetails extends BaseFragment {
    public CourseAttendanceReportTeacher report;
    public CourseAttendanceReportTeacherData lesson;
    public CourseScheduleMap scheduleMap;
    public SemesterCalendars semesterCalendars;

    public List<CourseAttendances> attendances;

    public AttendanceGridAdapter gridAdapter;
    public TextView unitText;
    public TextView dateText;
    public GridView attendanceGrid;

    /**
     * The keys "cart" and "position" are the ones onCreateView reads back. lessonID is used as an
     * index into report.lessons, not as an identifier; the overview fragment passes the tapped row
     * position here.
     */
    public static Fragment newInstance(CourseAttendanceReportTeacher cart, int lessonID) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("cart", cart);
        bundle.putInt("position", lessonID);

        TeacherCourseReportLessonDetails f = new TeacherCourseReportLessonDetails();
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        unitText.setText(report.courseGroupName + "\n" + report.courseUnitName);
        // The percentage gets two decimals in the default locale, so 87.5 shows as "87.50%".
        dateText.setText(lesson.date + " " + String.format("%.2f", lesson.lessonPercentage) + "%");

        AppManager.getCourseAttendances(scheduleMap, semesterCalendars, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {

            }

            @Override
            public void onData(JsonElement json) {
                // A null result or an empty array leaves attendances null and the grid with no
                // adapter, so the grid shows nothing.
                if (json != null) {
                    JsonArray o = json.getAsJsonArray();
                    if (o.size() > 0) {
                        attendances = new ArrayList<>();

                        for (int i = 0; i < o.size(); i++)
                        {
                            JsonObject oo = o.get(i).getAsJsonObject();
                            CourseAttendances ca = APIHttpClient.parseObject(oo, CourseAttendances.class);

                            attendances.add(ca);
                        }

                        // The adapter is attached through runOnUiThread, so the GridView is only
                        // touched from the UI thread, whichever thread delivers onData.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), attendances);
                                attendanceGrid.setAdapter(gridAdapter);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_course_teacher_report_lesson_details, null);

        unitText = (TextView) rootView.findViewById(R.id.unit);
        dateText = (TextView) rootView.findViewById(R.id.date);
        TextView percentageText = (TextView) rootView.findViewById(R.id.percentage);

        // The report and index come from newInstance. The index must lie within report.lessons, or
        // get throws.
        report = (CourseAttendanceReportTeacher) getArguments().getSerializable("cart");
        lesson = report.lessons.get(getArguments().getInt("position"));
        scheduleMap = new CourseScheduleMap();
        // mapID is held as text on the lesson. Integer.parseInt throws NumberFormatException if it
        // is not a plain integer.
        scheduleMap.mapID = Integer.parseInt(lesson.mapID);
        // Only calendarID is set here; this object and the schedule map are passed as-is to
        // getCourseAttendances in onActivityCreated.
        semesterCalendars = new SemesterCalendars();
        semesterCalendars.calendarID = lesson.calendarID;

        attendanceGrid = (GridView) rootView.findViewById(R.id.attendanceGrid);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
