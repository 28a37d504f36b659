/*
 * Supplies grid cells for a list of CourseAttendances, one cell per entry, each showing a name,
 * record time, profile photo and state icon. getView reuses recycled cells through a ViewHolder
 * stored as the view's tag. Every binding step therefore sets each field it touches, since a
 * recycled cell may still hold the previous entry's values. Profile photos load asynchronously
 * through the shared ImageLoader, and entries with no recognised state show a placeholder and are
 * disabled.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.AnimateFirstDisplayListener;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.ui.SquareImageView;

import java.util.List;

public class AttendanceGridAdapter extends BaseAdapter {

    public Activity activity;
    public LayoutInflater layoutInflater;
    public List<CourseAttendances> attendances;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions displayOptions;

    public AttendanceGridAdapter(Activity activity, LayoutInflater inflater, List<CourseAttendances> attendances) {
        new AnimateFirstDisplayListener();
        this.activity = activity;
        this.layoutInflater = inflater;
        this.attendances = attendances;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The default_profile drawable is shown both while a photo loads and when loading fails.
        builder.showImageOnLoading(R.drawable.default_profile).showImageOnFail(R.drawable.default_profile);
        // Photos are cached on disk but not in memory.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        this.displayOptions = builder.build();
    }

    @Override
    public int getCount() {
        return attendances.size();
    }

    @Override
    public Object getItem(int position) {
        return attendances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than identifying an
        // entry.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the grid attaches the returned view itself, while
            // parent still supplies layout parameters.
            convertView = this.layoutInflater.inflate(R.layout.ui_attendance_grid_item, parent, false);
            holder = new ViewHolder();
            holder.profileImage = (SquareImageView) convertView.findViewById(R.id.profileImageView);
            holder.stateImage = (SquareImageView) convertView.findViewById(R.id.stateImageView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameTitle);
            holder.recordTimeView = (TextView) convertView.findViewById(R.id.recordTimeTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CourseAttendances courseAttendances = this.attendances.get(position);
        holder.nameView.setText(courseAttendances.getName());

        // A missing time or the all-zero time string counts as no record, and the cell shows
        // "---".
        if (courseAttendances.recordTime == null || courseAttendances.recordTime.equals("00-00-00 00:00:00")) {
            holder.recordTimeView.setText("---");
        } else {
            holder.recordTimeView.setText(this.activity.getString(R.string.course_time_label) + " " + courseAttendances.getRecordTime());
        }

        // An empty photo path sets the drawable directly instead of asking the loader for a URL.
        if(courseAttendances.userPic == null || courseAttendances.userPic.isEmpty()){
            holder.profileImage.setImageResource(R.drawable.default_profile);
        }else{
            this.imageLoader.displayImage(CloudFrontHelper.getResourceUrl(this.activity, courseAttendances.userPic), holder.profileImage, this.displayOptions);
        }

        // Re-enabled on every bind because a recycled cell may have been disabled by an earlier
        // entry.
        convertView.setEnabled(true);
        // The checks run in order, so an entry for which several of these return true gets the
        // first matching icon.
        if(courseAttendances.isNormal()){
            holder.stateImage.setImageResource(R.drawable.tick_green);
        }else if(courseAttendances.isLate()){
            holder.stateImage.setImageResource(R.drawable.tick_blue);
        }else if(courseAttendances.isAbsent()){
            holder.stateImage.setImageResource(R.drawable.tick_yellow);
        }else if(courseAttendances.isEarlyLeave()){
            holder.stateImage.setImageResource(R.drawable.tick_red);
        }else{
            holder.stateImage.setImageResource(R.drawable.no_record);
            convertView.setEnabled(false);
        }

        return convertView;
    }

    /**
     * Caches a cell's child views so findViewById runs only once per inflated cell.
     */
    public static class ViewHolder {
        public SquareImageView profileImage;
        public SquareImageView stateImage;
        public TextView nameView;
        public TextView recordTimeView;
    }
}
