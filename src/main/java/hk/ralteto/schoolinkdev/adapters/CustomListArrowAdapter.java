/*
 * Base list adapter for strings with an arrow row that also shows an unread-count badge on the
 * contact-records history row. getView casts this to ContactRecordMainFragment.RecordsAdapter and
 * reads that fragment's titles and unreadCount. It therefore works only when the concrete subclass
 * is RecordsAdapter, and ContactRecordMainFragment.Holder is used as the row holder.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public abstract class CustomListArrowAdapter extends BaseAdapter {

    public Activity activity;
    public List<String> items;

    public CustomListArrowAdapter(Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index rather than the string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

            // The holder is created as ContactRecordMainFragment.Holder so it can carry a badge.
            // It is stored through the CustomViewHolder type, which the assignment requires Holder
            // to extend.
            ContactRecordMainFragment.Holder holder1 = new ContactRecordMainFragment.Holder();

            holder = holder1;
            holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
            holder.arrowView = (ImageView)convertView.findViewById(R.id.arrow);

            // The badge is attached to the row's text view using a context obtained from the
            // owning fragment, and is created once per inflated row.
            holder1.badge = new BadgeView(ContactRecordMainFragment.contextOf(((ContactRecordMainFragment.RecordsAdapter)this).fragment), holder.textView);

            convertView.setTag(holder);
        } else {
            // A recycled row reuses its holder, including the badge created when it was inflated.
            holder = (CustomViewHolder)convertView.getTag();
        }

        // Arrow style and text are reapplied on each bind for recycled rows.
        UIHelpers.setArrowStyle(holder.arrowView, activity);
        String text = items.get(position);
        holder.textView.setText(text);



        // badge with the unread count on the history row only
        if (((ContactRecordMainFragment.RecordsAdapter)this).fragment.titles.get(position).equals(((ContactRecordMainFragment.RecordsAdapter)this).fragment.getString(R.string.contact_records_history_title))
                && ((ContactRecordMainFragment.RecordsAdapter)this).fragment.unreadCount > 0){

            ((ContactRecordMainFragment.Holder)holder).badge.setText(((ContactRecordMainFragment.RecordsAdapter)this).fragment.unreadCount + "");
            ((ContactRecordMainFragment.Holder)holder).badge.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ((ContactRecordMainFragment.Holder)holder).badge.show();

        }else{
            ((ContactRecordMainFragment.Holder)holder).badge.hide();
        }


        // The badge is shown with the count only when this row's title equals the history title
        // and unreadCount is positive. Otherwise it is hidden, so a recycled row never keeps a
        // stale count.
        return convertView;
    }

    public static class CustomViewHolder {
        public TextView textView;
        public ImageView arrowView;
    }


}
