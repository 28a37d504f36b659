/*
 * Lists every lesson of one teacher course report and opens a lesson's details when it is tapped.
 * onCreateView only binds the list and header views. onActivityCreated reads the report stored
 * under "cart", attaches an inner adapter that reads report.lessons directly, and writes the
 * current and total attendance rates into the header. A tap passes the report and the row position
 * to TeacherCourseReportLessonDetails, which uses that position as the lesson index.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;

public class TeacherCourseReportLessonOverViewFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public ListView listView;
    public TextView titleText;
    public TextView subtitleText;
    public CourseAttendanceReportTeacher report;

    /**
     * %5s left-pads the label with spaces to at least five characters, and %% prints a literal
     * percent sign. So ("Rate", 92.3) gives " Rate :  92.30 %".
     */
    public final String formatPercentage(String percent, double value) {
        return String.format("%5s :  %.2f %%", percent, value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // report is only set here, after onCreateView. The adapter and the click handler both read
        // it, so they work only once this has run.
        report = (CourseAttendanceReportTeacher) getArguments().getSerializable("cart");
        listView.setOnItemClickListener(this);
        listView.setAdapter(new TeacherReportDatesDetailAdapter());

        titleText.setText(report.courseGroupName + "\n" + report.courseUnitName);

        String percentageString = formatPercentage(getString(R.string.current_attendance_rate), report.currentPercentage) + "\n" +
                formatPercentage(getString(R.string.total_attendance), report.totalPercentage);
        subtitleText.setText(percentageString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_course_report_teacher_lesson_overview, null);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        titleText = (TextView) rootView.findViewById(android.R.id.text1);
        subtitleText = (TextView) rootView.findViewById(android.R.id.text2);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions map one-to-one onto report.lessons: getItem and getView index the list by
        // position. So position is also the lesson index the details fragment looks up.
        Fragment f = TeacherCourseReportLessonDetails.newInstance(report, position);
        pushFragment(f);
    }

    /**
     * Caches the row's views in the row tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView index;
        public TextView subtitleText;
        public ImageView arrow;
        public TextView titleText;
    }

    public class TeacherReportDatesDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return report.lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return report.lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TeacherCourseReportLessonOverViewFragment.ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_course_teacher_report_lesson_overview, parent, false);

                holder = new TeacherCourseReportLessonOverViewFragment.ViewHolder();
                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (TeacherCourseReportLessonOverViewFragment.ViewHolder) convertView.getTag();
            }

            CourseAttendanceReportTeacherData data = report.lessons.get(position);
            // The index is shown 1-based, so the first lesson reads "1".
            holder.index.setText(Integer.toString(position+1));
            holder.titleText.setText(data.date.toString() + " " + data.periodName);
            // Unlike the details screen, this shows a whole number. Math.round rounds half up, so
            // 87.5 shows as "88%".
            holder.subtitleText.setText(Integer.toString( (int) Math.round(data.lessonPercentage)) + "%");
            // The arrow is styled on every bind, recycled rows included.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it is applied again each time this fragment comes
        // back to the foreground.
        setTitle(R.string.course_attendance);
    }
}
