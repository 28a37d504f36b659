/*
 * Shows a grid of pie charts, one per course group in the attendance report, and opens a paged
 * detail view at the tapped chart. The user comes from the "appUser" argument or, when there are
 * no arguments, from the default user. onResume clears the grid and posts that user's ID. On
 * response it parses each course group into a report and a chart built from its punctual and
 * current lesson counts. Reports and chart items are built in local lists and swapped into the
 * shared fields together on the UI thread, so their indices match. A tap passes the whole report
 * list and the tapped index to the pager.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.ChartItem;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class CourseReportMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public AppUser user;

    public GridView attendanceGrid;

    /**
     * Two colours: the arrow colour for the punctual slice and a tint of it for the rest. They are
     * set in onActivityCreated, and createPieData reads them.
     */
    public int[] chartColors;

    /**
     * Backing list of the grid adapter; entry i belongs to reports.get(i).
     */
    public ArrayList<ChartItem> chartItems = new ArrayList<>();

    public ArrayList<CourseAttendanceReport> reports;

    /**
     * Builds a two-slice pie of punctual lessons and the remaining lessons. A zero lesson count is
     * raised to 1, so the chart never has an empty total. For example, 0 punctual of 0 lessons
     * gives slices 0 and 1, and 3 of 5 gives slices 3 and 2.
     */
    public final PieData createPieData(int punctualCount, int lessonCount) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        if(lessonCount == 0) {
            lessonCount = 1;
        }

        entries.add(new PieEntry(punctualCount, ""));
        entries.add(new PieEntry(lessonCount - (float) punctualCount, ""));


        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(0f);
        dataSet.setColors(chartColors);

        PieData data = new PieData(dataSet);

        return data;
    }

    public CourseReportMainFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            user = AppUser.getDefaultUser();
        }

        chartColors = new int[]{UIHelpers.getArrowColor(getContext()),
                UIHelpers.getTintColor(UIHelpers.getArrowColor(getContext()),4)};

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_course_report_main, container, false);

        attendanceGrid = v.findViewById(R.id.attendanceReportGrid);
        attendanceGrid.setOnItemClickListener(this);
        // Created here, before onResume and any tap, so both always find a non-null list.
        reports = new ArrayList<>();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Index i also indexes reports because each chart and its report were appended together
        // for one course group.
        pushFragment(CourseUnitDetailPagerFragment.newInstance(user.userID, i, reports));
    }

    /**
     * Grid adapter that hands each cell's view creation to that cell's ChartItem.
     */
    public class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            ChartItem item = getItem(position);
            Context context = getContext();
            return item.getView(position, convertView, context);
        }

        @Override
        public int getItemViewType(int position) {
            // return the views type
            ChartItem ci = getItem(position);
            assert ci != null;
            return ci.getItemType();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Users are compared by ID; another user's attendance title gets that user's name
        // appended.
        if(AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_attendance);
        } else {
            setTitle(getString(R.string.course_attendance) + " - " + user.getName());
        }

        showProgress();

        // Emptying both lists and resetting the adapter shows a blank grid while the request runs;
        // the response then replaces them.
        reports.clear();
        chartItems.clear();
        attendanceGrid.setAdapter(new ChartDataAdapter(getActivity(), chartItems));

        final int userID = user.userID;

        AppManager.GetJsonCallback onGet = new AppManager.GetJsonCallback() {
            @Override
            public void onData(JsonElement json) {
                // Results are collected in local lists first, so the shared fields change only
                // inside the UI-thread runnable.
                final ArrayList<CourseAttendanceReport> newReports = new ArrayList<>();
                final ArrayList<ChartItem> newChartItems = new ArrayList<>();
                // A null or non-object response still reaches the UI step with empty lists, which
                // clears the grid and hides progress.
                if(json != null && json.isJsonObject()) {
                    JsonObject obj = json.getAsJsonObject();

                    // An empty object shows no charts.
                    if (obj.size() > 0) {
                        Log.d("getCourseReport", json.toString());
                        // Each element of courseGroups must be an object holding integer
                        // punctualCount and currentLessonCount values, which feed the pie slices.
                        JsonArray jReports = obj.get("courseGroups").getAsJsonArray();
                        for(int i = 0; i < jReports.size(); i++) {
                            JsonObject jReport = jReports.get(i).getAsJsonObject();
                            final CourseAttendanceReport report = APIHttpClient.parseObject(jReport, CourseAttendanceReport.class);
                            newReports.add(report);

                            int punctualCount = jReport.get("punctualCount").getAsInt();
                            jReport.get("lateCount").getAsInt();
                            // Each chart item also receives the activity and the raw JSON object
                            // of its course group.
                            newChartItems.add(new PieChartItem(createPieData(
                                    punctualCount,
                                    jReport.get("currentLessonCount").getAsInt()), getActivity(), jReport));
                        }

                    }

                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reports.clear();
                        reports.addAll(newReports);
                        chartItems.clear();
                        chartItems.addAll(newChartItems);
                        ChartDataAdapter cda = new ChartDataAdapter(getActivity(), chartItems);

                        attendanceGrid.setAdapter(cda);
                        hideProgress();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // On failure, progress is hidden and a network error dialog appears; the grid
                // stays empty from the reset above.
                hideProgress();
                UIHelpers.showNetworkErrorDialog(getActivity(), null);
            }
        };

        FormBody.Builder form = new FormBody.Builder();
        form.add("userID", Integer.toString(userID));
        // The response reaches onGet through AppManager's attendance report handler.
        APIHttpClient.post("/api/getAttendanceReport", form.build(), new AppManager.AttendanceReportHandler(onGet));
    }
}
