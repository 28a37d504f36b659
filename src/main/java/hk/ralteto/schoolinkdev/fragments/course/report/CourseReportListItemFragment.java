/*
 * Renders one course unit's attendance report as a page. The page has a header with the unit code
 * and name, counts and percentages, and a list of per-lesson attendance rows. onCreateView binds
 * the view fields, and Android calls onActivityCreated after it; there the report, its page
 * position and the page count are read from the arguments and filled in. Left and right arrows
 * appear only when a neighbouring page exists on that side. The inner adapter draws each
 * attendance record with an icon chosen by its attendance flag.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportData;

public class CourseReportListItemFragment extends BaseFragment {

    /**
     * Zero-based page index and total page count, used only to decide which arrows to show.
     */
    public int position;
    public int maxPosition;
    public CourseAttendanceReport report;

    public TextView titleText;
    public TextView totalAttendanceHours;
    public TextView totalCourseHours;
    public TextView averagePercentageText;
    public TextView totalPercentageText;
    public ImageView arrowLeft;
    public ImageView arrowRight;
    public ListView listView;

    public static CourseReportListItemFragment newInstance(CourseAttendanceReport report, int pos, int maxpos) {
        Bundle b = new Bundle();
        b.putInt("position", pos);
        b.putInt("max", maxpos);
        // The serialized report is stored under the key "jsonObject", which onActivityCreated
        // reads back.
        b.putSerializable("jsonObject", report);
        CourseReportListItemFragment f = new CourseReportListItemFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        report = (CourseAttendanceReport)getArguments().getSerializable("jsonObject");
        position = getArguments().getInt("position");
        maxPosition = getArguments().getInt("max");

        // Code and name are shown on separate lines of the title.
        titleText.setText(report.courseUnitCode + "\n" + report.courseUnitName);
        // The attendance view shows the punctual count, and the course view shows the current
        // lesson count, both as plain integers.
        totalAttendanceHours.setText(Integer.toString(report.punctualCount));
        totalCourseHours.setText(Integer.toString(report.currentLessonCount));

        // Percentages use two decimals in the default locale, e.g. 87.5 becomes "87.50%".
        averagePercentageText.setText(String.format("%.2f", report.currentPercentage) + "%");
        totalPercentageText.setText(String.format("%.2f", report.totalPercentage) + "%");

        // Right arrow shows on every page except the last; with 3 pages, positions 0 and 1 show it
        // and position 2 does not. Otherwise visibility stays as the layout set it.
        if(position >= 0 && (position != (maxPosition - 1))) {
            arrowRight.setVisibility(View.VISIBLE);
        }

        // Left arrow shows on every page except the first; with 3 pages, positions 1 and 2 show it
        // and position 0 does not.
        if(position <= maxPosition && (position != 0)) {
            arrowLeft.setVisibility(View.VISIBLE);
        }

        listView.setAdapter(new CourseUnitAttendanceReportAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pagerview_course_report_dataview, container, false);
        titleText = (TextView)v.findViewById(R.id.title);
        listView = (ListView)v.findViewById(R.id.listView);

        arrowLeft = (ImageView)v.findViewById(R.id.arrow_left);
        arrowRight = (ImageView)v.findViewById(R.id.arrow_right);

        totalAttendanceHours = (TextView)v.findViewById(R.id.totalAttendanceHours);
        totalCourseHours = (TextView)v.findViewById(R.id.totalCourseHours);
        averagePercentageText = (TextView)v.findViewById(R.id.averagePercentage);
        totalPercentageText = (TextView)v.findViewById(R.id.totalPercentage);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class CourseUnitAttendanceReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A missing report or a missing attendance list yields zero rows instead of a null
            // dereference in getView.
            if(report != null && report.courseAttendances != null) {
                return report.courseAttendances.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            return report.courseAttendances.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // Only a newly inflated row looks up its child views; a recycled row reuses the holder
            // stored in its tag.
            if(view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_unit_report, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.dateText = (TextView)view.findViewById(R.id.date);
                viewHolder.periodNameText = (TextView)view.findViewById(R.id.periodName);
                viewHolder.markIcon = (ImageView)view.findViewById(R.id.mark);
                viewHolder.hourCountText = (TextView)view.findViewById(R.id.hourCount);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            CourseAttendanceReportData datum = report.courseAttendances.get(i);
            viewHolder.dateText.setText(datum.date);
            viewHolder.periodNameText.setText(datum.periodName);

            // The flag is an Integer, so a null flag, like any value outside 0 to 3, falls through
            // to the no-record icon.
            Integer attendanceFlag = datum.attendanceFlag;
            // Only flag 0 counts as one hour; flags 1, 2 and 3 show a coloured tick with a count
            // of 0.
            int hourCount = 0;
            if(attendanceFlag != null && attendanceFlag == 0) {
                viewHolder.markIcon.setImageResource(R.drawable.tick_green);
                hourCount = 1;
            } else if(attendanceFlag != null && attendanceFlag == 1) {
                viewHolder.markIcon.setImageResource(R.drawable.tick_blue);
            } else if(attendanceFlag != null && attendanceFlag == 2) {
                viewHolder.markIcon.setImageResource(R.drawable.tick_yellow);
            } else if(attendanceFlag != null && attendanceFlag == 3) {
                viewHolder.markIcon.setImageResource(R.drawable.tick_red);
            } else {
                viewHolder.markIcon.setImageResource(R.drawable.no_record);
            }
            // The count is written on every bind, so a recycled row never keeps a previous row's
            // count.
            viewHolder.hourCountText.setText(Integer.toString(hourCount));


            return view;
        }
    }

    /**
     * Caches the four child views of one attendance row so getView can skip repeated lookups.
     */
    public static class ViewHolder {
        public TextView dateText;
        public TextView periodNameText;
        public ImageView markIcon;
        public TextView hourCountText;
    }
}
