/*
 * Abstract list adapter for any kind of object, showing each item's text, supplied by a subclass,
 * beside an arrow icon. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hk.ralteto.schoolinkdev.R;

import java.util.List;

public abstract class ObjectListArrowAdapter extends BaseAdapter {

    public Activity activity;
    public List<?> items;

    public ObjectListArrowAdapter(Activity activity, List<?> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index, not the element itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates and looks up child views only for new rows, and otherwise reuses the tagged
        // holder.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
            holder.arrowView = (ImageView)convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Tints the arrow with the arrow_color resource using MULTIPLY on every bind.
        holder.arrowView.setColorFilter(ContextCompat.getColor(activity, R.color.arrow_color), PorterDuff.Mode.MULTIPLY);
        String text = getDisplayText(items.get(position));
        holder.textView.setText(text);

        return convertView;
    }

    /**
     * Subclasses convert one element of items into its row label, and receive it typed as Object.
     */
    public abstract String getDisplayText(Object object);


    public static class ViewHolder {
        public TextView textView;
        public ImageView arrowView;
    }
}
