/*
 * Shows one day's timetable periods for a user, with the course, room and attendance mark of each
 * normal period and the day's check-in and check-out times. newInstance packs the date and user ID
 * as arguments. onCreateView binds the views, then onActivityCreated finds the calendar entry for
 * that date, builds the formatters and empty maps, and calls loadData. loadData resolves the
 * periods and their schedule IDs, sets a list adapter at once, then starts two server requests
 * whose callbacks fill scheduleJsonMap and checkInRecordMap and set a fresh adapter on the UI
 * thread, which reads those maps as it draws rows.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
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

public class SPCourseTimetableFragment extends BaseFragment {


    public ListView listView;
    /**
     * Calendar entry for the date argument; null means the list shows no rows.
     */
    public SemesterCalendars calendar;
    public Timetables timetables;

    /**
     * Schedule IDs of this day's scheduled periods, rebuilt on each loadData; the server requests
     * are made only when it is non-empty.
     */
    public ArrayList<Integer> courseScheduleIds;
    /**
     * Server schedule objects keyed "map_" plus the course schedule ID; entries are never removed,
     * so later loads overwrite them by key.
     */
    public HashMap<String, JsonObject> scheduleJsonMap;
    /**
     * Check-in records keyed "key_" plus the record's check-in date; getView looks them up with
     * the date argument.
     */
    public HashMap<String, CheckInRecords> checkInRecordMap;


    /**
     * timeFormatter parses period times stored as "HH:mm:ss" and hourMinuteFormatter prints them,
     * so "13:05:00" shows as "13:05".
     */
    public DateTimeFormatter timeFormatter, hourMinuteFormatter;

    public View rootView;

    public TextView timeToSchoolView, timeToLeaveView;
    public LinearLayout viewBar;

    /**
     * Null when there is no calendar entry or timetable; the adapter then counts zero rows.
     */
    public List<TimetablePeriods> periods;


    /**
     * The date is the "yyyy-MM-dd" page date built by the pager; both arguments are read back by
     * onActivityCreated, loadData and getView.
     */
    public static SPCourseTimetableFragment newInstance(String calendarDate, int userID) {
        SPCourseTimetableFragment timetableFragment = new SPCourseTimetableFragment();

        Bundle args = new Bundle();
        args.putString("calendarDate", calendarDate);
        args.putInt("userID", userID);

        timetableFragment.setArguments(args);

        return timetableFragment;
    }

    public SPCourseTimetableFragment() {
    }


    public void loadData() {
        // Cleared first because loadData runs from both onActivityCreated and onResume, so IDs
        // from a previous load would otherwise be requested again.
        courseScheduleIds.clear();
        if (calendar != null) {

            // Finds the timetable in effect on the calendar date; without one the day has no
            // periods.
            timetables = Timetables.findTimetables(calendar.calendarDate);


            if (timetables != null) {
                //fetch the day from the timetable
                TimetableDays day = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
                //fetch the periods of a day from the timetable
                periods = TimetablePeriods.findPeriods(day.dayID);
                // Collects the ID of each period that has a schedule, so eight periods with six
                // scheduled give six IDs sent in one request.
                for (int j = 0; j < periods.size(); j++) {
                    //query the schedule of the periods
                    CourseSchedules schedule = CourseSchedules.findSchedule(timetables, periods.get(j), day.dayID);

                    if (schedule != null) courseScheduleIds.add(schedule.courseScheduleID);
                }
            } else {
                periods = null;
            }

        } else {
            periods = null;
        }

        // Set before any server data arrives, so period rows show at once with "-" for the course
        // until a callback redraws them.
        listView.setAdapter(new CourseTimetableAdapter());

        if (courseScheduleIds.size() > 0) {
            //fetch the schedule from the server (for attendance record)

            int userID = getArguments().getInt("userID");


            // Requests the schedule details, including attendance, for the collected IDs on this
            // calendar entry; the result is applied through runOnUiThread before touching the
            // list.
            AppManager.getCourseSchedules(userID, courseScheduleIds, Integer.parseInt(calendar.calendarID), new AppManager.GetJsonCallback() {
                @Override
                public void onData(final JsonElement data) {
                    if (data != null) {

                        // An empty array leaves the map and the list unchanged.
                        if (data.getAsJsonArray().size() > 0) {
                            JsonArray schedules = data.getAsJsonArray();

                            //index the schedule objects by course schedule ID
                            for (int i = 0; i < schedules.size(); i++) {
                                JsonObject scheduleObj = schedules.get(i).getAsJsonObject();
                                // This key format must match the one getView builds from the local
                                // schedule, or rows never find their data.
                                String key = "map_" + scheduleObj.get("courseScheduleID").getAsInt();
                                scheduleJsonMap.put(key, scheduleObj);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Setting a new adapter makes the list redraw every row with
                                    // the freshly filled map.
                                    listView.setAdapter(new CourseTimetableAdapter());
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Exception error) {

                }
            });

            //fetch the check-in and check-out time
            AppManager.getCheckInRecords(userID, calendar.convert2JavaCalendar(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                }

                @Override
                public void onData(JsonElement data) {
                    if (data != null) {
                        JsonArray records = data.getAsJsonArray();
                        if (records.size() > 0) {
                            for (int i = 0; i < records.size(); i++) {
                                JsonObject recordObj = records.get(i).getAsJsonObject();
                                CheckInRecords record = APIHttpClient.parseObject(recordObj, CheckInRecords.class);
                                // Records sharing a check-in date overwrite each other, keeping
                                // the last one in the array.
                                String key = "key_" + record.checkInDate;
                                checkInRecordMap.put(key, record);
                            }
                        }
                    }
                    // Redraws even when data is null, unlike the schedule callback, so the times
                    // row is refreshed either way.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CourseTimetableAdapter());
                        }
                    });
                }
            });
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { // LIFECYCLE METHOD
        super.onActivityCreated(savedInstanceState);


        // Must be resolved before loadData, which shows an empty day when it is null.
        calendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
        timeFormatter = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        hourMinuteFormatter = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        // Created before the first loadData, which clears and fills them; the later call from
        // onResume also needs them to exist.
        courseScheduleIds = new ArrayList<>();
        scheduleJsonMap = new HashMap<String, JsonObject>();
        checkInRecordMap = new HashMap<>();

        listView.setClickable(false);

        loadData();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // LIFECYCLE METHOD


        rootView = inflater.inflate(R.layout.fragment_course_attendance_timetable, null);

        listView = (ListView) rootView.findViewById(android.R.id.list); // Use Android Default List Id
        timeToSchoolView = (TextView) rootView.findViewById(R.id.tv_timeToSchoolData);
        timeToLeaveView = (TextView) rootView.findViewById(R.id.tv_timeToLeaveData);
        viewBar = (LinearLayout) rootView.findViewById(R.id.ll_viewbar);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Resets the list, then reloads so the rows and times reflect server data each time the
        // page resumes.
        listView.setAdapter(new CourseTimetableAdapter());
        loadData();
    }

    public static class ViewHolder {
        public TextView periodText, courseText, roomText;
        public ImageView attendanceMark;
    }

    public class CourseTimetableAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // No rows when the date has no calendar entry or no timetable, since periods is then
            // null.
            if (calendar == null) {
                return 0;
            } else if (periods != null) {
                return periods.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;


            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                convertView = inflater.inflate(R.layout.listitem_course_attendance_timeable, parent, false);

                viewHolder = new ViewHolder(); // ViewHolder is just the set of references of Views of the Cell
                viewHolder.periodText = (TextView) convertView.findViewById(android.R.id.text1); // Use Android Ids
                viewHolder.courseText = (TextView) convertView.findViewById(android.R.id.text2); // Use Android Ids
                viewHolder.attendanceMark = (ImageView) convertView.findViewById(R.id.attendance_mark);
                viewHolder.roomText = (TextView) convertView.findViewById(R.id.roomName);
                // The times bar sits outside the list and is shown once any row view is created.
                viewBar.setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);


            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            TimetablePeriods period = periods.get(position);
            // Looks up the schedule data fetched from the server using the same "map_" key built
            // in onData, from this period's own schedule (none gives a key that is never stored).
            CourseSchedules schedule = CourseSchedules.findSchedule(timetables, period, Integer.parseInt(calendar.dayID));
            String key = "map_" + (schedule != null ? schedule.courseScheduleID : "");
            DateTime startTime = timeFormatter.parseDateTime(period.startTime);
            DateTime endTime = timeFormatter.parseDateTime(period.endTime);
            String title = period.periodName + "\n" + startTime.toString(hourMinuteFormatter) + " - " + endTime.toString(hourMinuteFormatter);

            viewHolder.periodText.setText(title);

            // Only "normal" periods show course, room, attendance and times; every other type is
            // drawn gray with blank text.
            if (period.periodType.equals("normal")) {
                viewHolder.attendanceMark.setVisibility(View.VISIBLE);
                viewBar.setVisibility(View.VISIBLE);
                viewHolder.periodText.setTextColor(Color.BLACK);
                if (scheduleJsonMap.containsKey(key)) {
                    JsonObject scheduleObj = scheduleJsonMap.get(key);
                    //check the attendance and set different icon
                    if (scheduleObj.has("attendance") && scheduleObj.get("attendance").getAsInt() == 0) {
                        viewHolder.attendanceMark.setImageResource(R.drawable.tick_blue);
                    } else if (scheduleObj.has("attendance") && scheduleObj.get("attendance").getAsInt() == 1) {
                        viewHolder.attendanceMark.setImageResource(R.drawable.tick_green);
                    } else if (scheduleObj.has("attendance") && scheduleObj.get("attendance").getAsInt() == 2) {
                        viewHolder.attendanceMark.setImageResource(R.drawable.tick_yellow);
                    } else if (scheduleObj.has("attendance") && scheduleObj.get("attendance").getAsInt() == 3) {
                        viewHolder.attendanceMark.setImageResource(R.drawable.tick_red);
                    } else {
                        viewHolder.attendanceMark.setImageResource(R.drawable.no_record);
                    }

                    //set course name and room name
                    JsonObject course = scheduleObj.get("courseUnit").getAsJsonObject();
                    JsonObject room = scheduleObj.get("room").getAsJsonObject();

                    String courseName = course.get("courseUnitCode").getAsString() + " - " + course.get("courseUnitName").getAsString();
                    String roomName = room.get("roomName").getAsString();

                    viewHolder.courseText.setText(courseName);
                    viewHolder.roomText.setText(roomName);
                } else {
                    viewHolder.courseText.setText("-");
                    viewHolder.roomText.setText("");
                }
                // Reuses key for the check-in lookup; every normal row writes the same day's times
                // into the shared views outside the list.
                key = "key_" + getArguments().getString("calendarDate");
                if (checkInRecordMap.containsKey(key)) {
                    CheckInRecords record = checkInRecordMap.get(key);
                    // drop the trailing seconds (":ss") of the times
                    String timeToSchool = record.checkInTime != null ? record.checkInTime.substring(0, record.checkInTime.length() - 3) : "-";
                    String timeToLeave = record.checkOutTime != null ? record.checkOutTime.substring(0, record.checkOutTime.length() - 3) : "-";

                    timeToSchoolView.setText(timeToSchool);
                    timeToLeaveView.setText(timeToLeave);
                } else {
                    timeToSchoolView.setText("-");
                    timeToLeaveView.setText("-");
                }
            } else {
                viewHolder.periodText.setTextColor(Color.GRAY);
                viewHolder.courseText.setText("");
                viewHolder.roomText.setText("");
                // Resource 0 clears any icon left on a recycled row from an earlier normal period.
                viewHolder.attendanceMark.setImageResource(0);
            }

            return convertView;

        }
    }

}
