/*
 * Lists the stored contact records, one row each with the related user, a shortened content
 * preview, the last update time and a read-state badge, and opens a detail screen for the tapped
 * record. onResume reloads the records from ContactRecords.getAllRecords and registers a receiver
 * for the push action; onPause unregisters it, so the receiver is active only between the two. The
 * receiver and onResume both replace the shared records field and then notify the adapter, which
 * reads that field on every call, so the list and the adapter must be refreshed together.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ContactRecordsListFragment extends BaseListFragment {
	/**
	 * Created on the first onResume and kept afterwards, so later resumes and pushes only call
	 * notifyDataSetChanged on it.
	 */
	public RecordsAdapter adapter;
	/**
	 * Replaced as a whole on every reload; click positions and getView index into whichever list
	 * is current.
	 */
	public List<ContactRecords> records;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.contact_records_history_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
		// Inflated without a parent, so no container layout parameters are applied to the root
		// view.
		return inflater.inflate(R.layout.fragment_common_list, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The list position indexes straight into records, matching the adapter, whose items and
		// IDs are positions.
		ContactRecords selectedRec = records.get(position);
		Fragment fragment = new ContactRecordsDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("recordID", selectedRec.recordID);
		fragment.setArguments(bundle);
		((BaseActionBarActivity) this.getActivity()).pushContent(fragment);
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the same action string as the IntentFilter registered in onResume.
			if (intent.getAction().equals("hk.schoolink.push.action")) {
				records = ContactRecords.getAllRecords();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with registerReceiver in onResume; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().registerReceiver(receiver, new IntentFilter("hk.schoolink.push.action"));

		// Reloaded on every resume, so changes made while the fragment was paused appear when it
		// returns.
		records = ContactRecords.getAllRecords();
		if (adapter == null) {
			adapter = new RecordsAdapter();
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public class RecordsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows the current records field, so every reload must be followed by
			// notifyDataSetChanged.
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record; callers read records.get(position)
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New row views get a ViewHolder stored as their tag, and recycled rows reuse it, so
			// findViewById runs once per row view.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_contact_records, parent,
						false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.relatedUserName);
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.timeView = (TextView) convertView.findViewById(R.id.lastUpdateTime);
				holder.badgeAreaView = convertView.findViewById(R.id.badgeArea);
				// One badge per row view, attached to the badge area and reconfigured on every
				// bind.
				holder.badgeView = new BadgeView(app, holder.badgeAreaView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContactRecords rec = records.get(position);

			String content = rec.content;
			// Previews keep the first 20 characters plus "...": 25 characters become 23, and
			// exactly 20 stay unchanged.
			if (content.length() > 20) {
				content = content.substring(0, 20) + "...";
			}

			holder.nameView.setText(rec.relatedUser);
			holder.contentView.setText(content);
			holder.timeView.setText(getString(R.string.general_last_update) + " " + rec.lastUpdateTime);

			// Both branches set colour and text and call show, because the same badge is reused
			// when a recycled row shows another record.
			boolean isRead = rec.isRead();
			if (isRead == false) {
				holder.badgeView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				holder.badgeView.setBadgeBackgroundColor(Color.RED);
				holder.badgeView.setTextColor(Color.WHITE);
				holder.badgeView.setText(getString(R.string.contact_records_submitted));
				holder.badgeView.show();
			} else {
				holder.badgeView.setBadgePosition(7);
				holder.badgeView.setBadgeBackgroundColor(Color.parseColor("#228B22"));
				holder.badgeView.setTextColor(Color.WHITE);
				holder.badgeView.setText(getString(R.string.contact_records_notified));
				holder.badgeView.show();
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's child views; being static, it holds no reference to the fragment.
	 */
	public static class ViewHolder {
		public TextView nameView;
		public TextView contentView;
		public TextView timeView;

		public View badgeAreaView;
		public BadgeView badgeView;
	}
}
