/*
 * Lists one day's timetable periods with their course groups and rooms, and lets users who can
 * mark attendance open attendance taking for a period. onActivityCreated reads the date given to
 * create, resolves the calendar entry, timetable, day and periods, and collects the schedule IDs
 * of those periods. It then asks the server for the matching schedule maps; the reply fills
 * mapsById and rows, and the adapter is replaced on the UI thread. The adapter and click handler
 * both read rows by list position and look up each row's JSON map by mapId.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CourseTimetableFragment extends BaseListFragment {

    /**
     * One entry per list line, in list order; filled only from the server reply.
     */
    public ArrayList<RowData> rows;
    public SemesterCalendars semesterCalendar;
    public ArrayList<Integer> scheduleIds;
    public List<TimetablePeriods> periods;
    /**
     * Server JSON map objects keyed by their mapID as a string.
     */
    public HashMap<String, JsonObject> mapsById;
    /**
     * timeParser reads stored period times such as "08:30:00"; timeFormatter shows them as
     * "08:30".
     */
    public DateTimeFormatter timeParser, timeFormatter;
    public Timetables timetable;

    /**
     * onActivityCreated reads "calendarDate" from the arguments, so the fragment must be built
     * here rather than with the bare constructor.
     */
    public static CourseTimetableFragment create(String calendarDate) {
        Bundle bundle = new Bundle();
        bundle.putString("calendarDate", calendarDate);
        CourseTimetableFragment fragment = new CourseTimetableFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        semesterCalendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
        // A fixed English locale keeps parsing independent of the device locale.
        timeParser = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        timeFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        rows = new ArrayList<RowData>();
        scheduleIds = new ArrayList<Integer>();
        mapsById = new HashMap<String, JsonObject>();
        scheduleIds.clear();
        rows.clear();

        // Without a calendar entry or a timetable for the date, periods is null and no schedule
        // IDs are collected.
        if (semesterCalendar != null) {
            timetable = Timetables.findTimetables(semesterCalendar.calendarDate);
            if (timetable != null) {
                // The calendar stores timetable and day IDs as strings; Integer.parseInt throws on
                // anything non-numeric.
                TimetableDays day = TimetableDays.findTimetableDays(Integer.parseInt(semesterCalendar.timetableID), Integer.parseInt(semesterCalendar.dayID));
                periods = TimetablePeriods.findPeriods(day.dayID);
                CourseSchedules schedule;

                // Periods without a schedule add no ID, so only scheduled periods are sent to the
                // server.
                for (int i = 0; i < periods.size(); i++) {
                    schedule = CourseSchedules.findSchedule(timetable, periods.get(i), day.dayID);
                    if (schedule != null) {
                        scheduleIds.add(schedule.courseScheduleID);
                    }
                }
            } else {
                periods = null;
            }
        } else {
            periods = null;
        }

        // The list gets an empty adapter first and is refilled once the server answers.
        setListAdapter(new CourseTimetableAdapter());
        // With no schedule IDs the request is skipped and rows stays empty, so no periods are
        // listed at all.
        if (scheduleIds.size() > 0) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                AppManager.getCourseSchedules(user.userID, scheduleIds, Integer.parseInt(semesterCalendar.calendarID), new AppManager.GetJsonCallback() {
                    @Override
                    public void onData(JsonElement jsonResult) {
                        // A null or empty reply returns early and leaves the list empty.
                        if (jsonResult == null || jsonResult.getAsJsonArray().size() <= 0)
                            return;

                        JsonArray array = jsonResult.getAsJsonArray();

                        // Rows are grouped by period in periods order: with periods P1 and P2 and
                        // a reply of maps A and B both for P1, rows become A, B, then a bare P2
                        // row.
                        for (TimetablePeriods period : periods) {
                            int rowCount = 0;

                            for (int i = 0; i < array.size(); i++) {
                                JsonObject map = array.get(i).getAsJsonObject();
                                // Each entry needs "courseScheduleID" and "mapID"; the schedule is
                                // looked up locally to learn its period.
                                int scheduleID = map.get("courseScheduleID").getAsInt();
                                int mapID = map.get("mapID").getAsInt();

                                mapsById.put(Integer.toString(mapID), map);
                                CourseSchedules schedule = CourseSchedules.findSchedule(scheduleID);

                                if (schedule != null && schedule.periodID == period.periodID) {
                                    RowData rowData = new RowData();
                                    rowData.period = period;
                                    rowData.mapId = mapID;
                                    rows.add(rowData);
                                    rowCount++;
                                }

                            }

                            // A placeholder keeps a period visible when no map matched it; its
                            // mapId stays 0.
                            if (rowCount == 0) {
                                RowData rowData = new RowData();
                                rowData.period = period;
                                rows.add(rowData);
                            }
                        }

                        // Replacing the adapter on the UI thread makes the list re-read the rows
                        // just built.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setListAdapter(new CourseTimetableAdapter());
                            }
                        });


                    }

                    // Errors are ignored here, so the list stays as it was set before the request.
                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_timetable, null);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        AppUser user = AppUser.getDefaultUser();

        // Only users who can mark attendance react, and only on normal periods whose mapId has a
        // stored map, so placeholders and other period types do nothing.
        if (user.canMarkAttendance()) {
            RowData row = rows.get(position);
            if (row.period.periodType.equals("normal")) {
                if (mapsById.containsKey(Integer.toString(row.mapId))) {
                    JsonObject rowObj = mapsById.get(Integer.toString(row.mapId));
                    // The server's "markAllowed" flag decides: true opens attendance taking, false
                    // shows an alert instead.
                    if (rowObj.get("markAllowed").getAsBoolean()) {
                        // The JSON map is converted to CourseScheduleMap and handed with the
                        // calendar entry to the attendance screen.
                        CourseScheduleMap map = (CourseScheduleMap) APIHttpClient.parseObject(rowObj, CourseScheduleMap.class);
                        CourseAttendanceFragment fragment = CourseAttendanceFragment.newInstance(map, semesterCalendar);
                        ((BaseActionBarActivity) getActivity()).pushContent(fragment);
                        setTitle(R.string.menu_course);
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle("Error");
                        dialog.setMessage("Attendance time limit exceed. Selected Period attendance taking had been disabled");
                        dialog.setNegativeButton("OK", null);
                        dialog.show();
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Caches the three child views of a list row so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView arrow;
    }

    public class CourseTimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // A null calendar gives no rows; a null rows list also counts as empty.
            if (semesterCalendar == null) {
                return 0;
            } else if (rows != null) {
                return rows.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            //is convertView null? if yes, create a new view
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_timetable, parent, false);

                //fill the viewHolder
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

                //attach viewHolder to the view
                convertView.setTag(viewHolder);
            } else {
                //get the viewHolder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Arrow style is reapplied on every bind because the view may be recycled.
            UIHelpers.setArrowStyle(viewHolder.arrow, getContext());

            RowData row = rows.get(position);
            TimetablePeriods period = row.period;
            DateTime start = timeParser.parseDateTime(period.startTime);
            DateTime end = timeParser.parseDateTime(period.endTime);

            // The title shows the period name over its time range, e.g. "08:30 - 09:10".
            viewHolder.titleView.setText(period.periodName + "\n" + start.toString(timeFormatter) + " - " + end.toString(timeFormatter));

            // Only normal periods look clickable; other types lose the arrow, turn grey, and show
            // no subtitle.
            if (period.periodType.equals("normal")) {
                // Each branch sets arrow, colour, background and subtitle, so nothing carries over
                // from a recycled row of the other type.
                viewHolder.arrow.setVisibility(View.VISIBLE);
                viewHolder.titleView.setTextColor(Color.BLACK);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                if (mapsById.containsKey(Integer.toString(row.mapId))) {
                    JsonObject map = mapsById.get(Integer.toString(row.mapId));
                    // The subtitle reads the nested "courseGroup" and "room" objects; rows without
                    // a stored map, such as placeholders, show "-".
                    String groupName = map.get("courseGroup").getAsJsonObject().get("courseGroupName").getAsString();
                    String roomName = map.get("room").getAsJsonObject().get("roomName").getAsString();
                    viewHolder.subtitleView.setText(groupName + "\n" + roomName);
                } else {
                    viewHolder.subtitleView.setText("-");
                }


            } else {
                viewHolder.arrow.setVisibility(View.GONE);
                viewHolder.titleView.setTextColor(Color.GRAY);
                viewHolder.subtitleView.setText("");
                convertView.setBackgroundColor(0xFFEBEBEB);
            }


            return convertView;
        }
    }

    /**
     * One list line: a period and the mapID of its server map, where the default 0 marks a
     * placeholder.
     */
    public class RowData {
        public TimetablePeriods period;
        public int mapId = 0;
    }

}
