/*
 * Lists one day's lessons for the default user and opens the attendance-marking page for a tapped
 * lesson. onActivityCreated posts the date from the arguments and the user ID to the lessons API.
 * The callback stores the returned array in lessons and sets a new TimetableAdapter on the UI
 * thread, and that adapter reads lessons directly. Any failure leaves lessons null, which the
 * adapter shows as an empty list. A row click passes the lesson's "get" object to
 * AttendanceMarkingFragment.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.FormBody;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AttendanceTimetableFragment extends BaseListFragment {

    public String calendarDate;
    /**
     * Null until the request answers, and after any failure; it is set from the network callback.
     */
    public JsonArray lessons;

    public AppUser currentUser;

    /**
     * Caches a row's views in the view tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView arrow;
    }

    public class TimetableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null lessons array gives zero rows, so errors show an empty list rather than
            // failing.
            return (lessons == null) ? 0 : lessons.size();
        }

        @Override
        public Object getItem(int i) {
            return lessons.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            ViewHolder holder;
            // A recycled row already carries its holder in the tag, so only new rows are inflated.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_attendance_timetable, parent, false);

                holder = new ViewHolder();

                holder.title = (TextView) view.findViewById(android.R.id.text1);
                holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);

                view.setTag(holder);
            } else {
                view = convertView;

                holder = (ViewHolder) view.getTag();
            }

            // The arrow style is applied again on every bind, recycled rows included.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            JsonObject json = lessons.get(position).getAsJsonObject();

            // Each lesson must hold a period object with name, startTime and endTime strings, plus
            // its own name for the subtitle.
            JsonObject periodJson = json.get("period").getAsJsonObject();
            String courseName = periodJson.get("name").getAsString();
            String startTime = periodJson.get("startTime").getAsString();
            String endTime = periodJson.get("endTime").getAsString();

            String title = courseName;
            // The title is the course name above the time range: the name "Maths" with the times
            // "08:30" and "09:10" gives "Maths\n08:30 - 09:10", with the times as the server sent
            // them.
            title += String.format(Locale.ENGLISH, "\n%s - %s", startTime, endTime);

            holder.title.setText(title);

            String subtitle = json.get("name").getAsString();
            holder.subtitle.setText(subtitle);

            return view;
        }
    }

    /**
     * The date travels in the arguments so the pager can create a page for any day.
     */
    public static AttendanceTimetableFragment createForDate(String date) {
        Bundle bundle = new Bundle();
        bundle.putString("calendarDate", date);

        AttendanceTimetableFragment fragment = new AttendanceTimetableFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_timetable, null);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        calendarDate = getArguments().getString("calendarDate");

        DateTimeFormatter parser1 = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.ENGLISH);
        DateTimeFormatter displayFormatter1 = DateTimeFormat.forPattern("HH:mm").withLocale(Locale.ENGLISH);

        currentUser = AppUser.getDefaultUser();
        
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(currentUser.userID));
        builder.add("date", calendarDate);

        // The response is handled as a JsonObject with a success flag and a data array.
        APIHttpClient.post("/api/getLessonsList", builder.build(), new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int postCode, Object data) {
                JsonObject json = (JsonObject) data;

                // Lessons are kept only for HTTP 200 with success true; any other code or a false
                // flag empties the list.
                if (postCode == 200 && json != null) {
                    JsonElement successJson = json.get("success");
                    boolean success = successJson.getAsBoolean();
                    if (success) {
                        lessons = json.get("data").getAsJsonArray();
                    } else {
                        lessons = null;
                    }
                } else {
                    lessons = null;
                }

                // The adapter is set through runOnUiThread so the list view is changed on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new TimetableAdapter());
                    }
                });
            }

            @Override
            public void onException(int httpCode, Exception e) {
                // An exception is treated like a day with no lessons.
                lessons = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new TimetableAdapter());
                    }
                });
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // lessons is not null here, because rows only exist when it has entries.
        JsonObject itemData = lessons.get(position).getAsJsonObject();

        // The lesson's "get" object carries what AttendanceMarkingFragment reads: groupID, date
        // and periodTime.
        JsonElement dataVal = itemData.get("get");
        // The activity must be a BaseActionBarActivity, since pushContent is reached through that
        // cast.
        AttendanceMarkingFragment fragment = AttendanceMarkingFragment.createWithItem(dataVal.getAsJsonObject());
        ((BaseActionBarActivity) getActivity()).pushContent(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_teaching_classes);
    }

}
