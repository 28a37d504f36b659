/*
 * Backs a ListView of plain strings, each shown in a row with a text label and a styled arrow
 * icon. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.List;

public class CommonListArrowAdapter extends BaseAdapter{

    public Activity activity;
    public List<String> items;

    public CommonListArrowAdapter(Activity activity,  List<String> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index rather than the string, so callers receive an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Inflates and caches the child views only for a new row. A recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, viewGroup, false);

            holder = new ViewHolder();
            holder.textView = (TextView)view.findViewById(android.R.id.text1);
            holder.arrowView = (ImageView)view.findViewById(R.id.arrow);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Arrow style is reapplied on every bind, because recycled rows are rebound with different
        // positions.
        UIHelpers.setArrowStyle(holder.arrowView, activity);
        String text = items.get(position);
        holder.textView.setText(text);

        return view;
    }

    public static class ViewHolder {
        public TextView textView;
        public ImageView arrowView;
    }
}
