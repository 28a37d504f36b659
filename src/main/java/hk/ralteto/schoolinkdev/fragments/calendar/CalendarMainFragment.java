/*
 * Shows a month calendar with a list beneath it of the events stored for the month on display.
 * Events are fetched once from "/api/getCalendars" and kept in calendarItems, which maps a
 * "year-MM" key to that month's items. The adapter looks up the list for the calendar's current
 * month each time it counts rows or builds one. The list view is found in onViewCreated, and the
 * adapter and calendar are set up afterwards in onActivityCreated. A month swipe and the arrival
 * of data both call notifyDataSetChanged, so the list reads the map again.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarMainFragment extends BaseFragment {

    public ListView listView;
    /**
     * The whole map is replaced when data arrives, not merged. It is empty until then, so every
     * month shows no rows.
     */
    public HashMap<String, List<CalendarItem>> calendarItems;

    // Key of the month shown in the calendar, in the form "year-MM"
    public String getCurrentMonthKey() {
        // The month is zero-padded to two digits: month 3 gives "-03" and month 11 gives "-11".
        // Lookups only match keys that CalendarItem builds in this same form.
        return caldroidFragment.year + "-" + String.format("%02d", caldroidFragment.month);
    }

    public CaldroidFragment caldroidFragment;

    public class CalendarMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            String monthKey = getCurrentMonthKey();

            // A month with no entry in the map yields zero rows, so getView is never asked for a
            // row of a missing list.
            if (calendarItems.containsKey(monthKey)) {
                return calendarItems.get(monthKey).size();
            } else {
                return 0;
            }

        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Rows are recycled. A new row is inflated only when no old one is passed in, and its
            // ViewHolder is stored as the tag so reuse skips the findViewById lookups.
            if (view == null) {

                view = getActivity().getLayoutInflater()
                        .inflate(R.layout.listitem_calendar, parent, false);

                holder = new ViewHolder();
                holder.titleView = view.findViewById(android.R.id.text1);
                holder.dateView = view.findViewById(R.id.calendarDate);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Safe because getCount returned a non-zero size for this same key, and a month
            // change notifies the adapter.
            CalendarItem calendarItem = calendarItems.get(getCurrentMonthKey()).get(position);

            holder.titleView.setText(calendarItem.calendarEvent);
            holder.dateView.setText(calendarItem.calendarDate);

            return view;
        }
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView dateView;
    }

    public CalendarMainAdapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.calendar_title);

        // This must exist before the adapter is attached, because getCount reads it as soon as the
        // list asks for rows.
        calendarItems = new HashMap<>();

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // java.util.Calendar numbers months from zero, so one is added to pass the current month
        // as a value from 1 to 12.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);

        caldroidFragment.setArguments(args);

        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        adapter = new CalendarMainAdapter();
        // listView was set in onViewCreated, which runs before this callback, so it is not null
        // here.
        listView.setAdapter(adapter);

        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // The month and year arguments are unused. The adapter reads the new month from
                // caldroidFragment through getCurrentMonthKey.
                adapter.notifyDataSetChanged();
            }
        });


        APIHttpClient.getJsonObject("/api/getCalendars", new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int requestId, Object result) {
                JsonObject object = (JsonObject) result;

                // When success is false, the map is left unchanged and the list shows nothing new.
                if (object.get("success").getAsBoolean()) {

                    // The map is parsed off the UI thread and swapped in on the UI thread just
                    // before the notify posted below.
                    final HashMap<String, List<CalendarItem>> items = CalendarItem.handlJsonArray(object.getAsJsonArray("data"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The map is assigned and the adapter notified in the same UI-thread
                            // task, so the list reads both counts and rows from the new map.
                            calendarItems = items;
                            ArrayList<String> dates = new ArrayList<String>();

                            for (Map.Entry<String, List<CalendarItem>> entry : calendarItems.entrySet()) {
                                for (CalendarItem item : entry.getValue()) {
                                    dates.add(item.calendarDate);
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }

            @Override
            public void onException(int requestId, Exception e) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again each time the fragment returns to the foreground, not only when
        // it is created.
        setTitle(R.string.calendar_title);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // It is looked up here so that it is ready when onActivityCreated attaches the adapter.
        listView = view.findViewById(android.R.id.list);

    }
}
