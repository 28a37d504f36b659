/*
 * Lists the answer values of one question as text rows in a reply summary. Each row may carry a
 * payment badge when showPayments is on and the question has a payment item for that exact value
 * text. The badge is attached once when a row is inflated and is updated on every bind.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.ui.BadgeView;

/**
 * Reply Summary Item Adapter
 * 
 */
public class ReplySummaryItemAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	public MessageQuestions question;
	public String[] values;
	public boolean showPayments;

	public ReplySummaryItemAdapter(Context context, MessageQuestions question, String[] values, boolean showPayments) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.question = question;
		this.values = values;
		this.showPayments = showPayments;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return values.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return values[position];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		String replyValue = values[position];

		if (convertView == null) {

            /* List item bootstrapping */
			convertView = inflater.inflate(R.layout.listitem_reply_summary_item, parent, false);
			holder = new ViewHolder();

			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			// The badge is created once per inflated row and reused with the holder, so later
			// binds only update its amount and visibility.
			holder.badge = BadgeView.create(context, holder.textView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(replyValue);

		/* Add on price */
		if (showPayments) {
			// The amount is looked up by the answer's text; a zero or negative amount hides the
			// badge.
			if (question.hasPaymentItem(replyValue)) {
				float paymentAmount = question.getPaymentAmount(replyValue);
				holder.badge.setPaymentAmount(paymentAmount);
				if (paymentAmount > 0) {
					holder.badge.show();
				} else {
					holder.badge.hide();
				}
			} else {
				// Values without a payment item reset a recycled badge so it cannot keep the
				// amount from an earlier row; with showPayments off the badge is left untouched.
				holder.badge.setPaymentAmount(0);
				holder.badge.hide();
			}
		}

		return convertView;

	}

	/**
	 * View Holder Pattern
	 * 
	 */
	public static class ViewHolder {
		public TextView textView;
		public BadgeView badge;
	}
}
