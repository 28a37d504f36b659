/*
 * Shows a menu of contact-record actions: a create entry for users allowed to create records, and
 * a history entry for every user. onActivityCreated builds the title list and adapter, and
 * onItemClick maps a tapped title back to the form or list fragment. onResume first recounts
 * unread records from local storage, then requests the user's records from the server, stores them
 * and recounts on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CustomListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ContactRecordMainFragment extends BaseCommonListFragment {
	public ArrayList<String> titles;
	/**
	 * Refreshed in onResume, first from local data and again after the server reply; the adapter
	 * is notified after each update.
	 */
	public int unreadCount = 0;
	public RecordsAdapter adapter;
	
	public static class Holder extends CustomListArrowAdapter.CustomViewHolder
	{
		public BadgeView badge;
	}
	
	public class RecordsAdapter extends CustomListArrowAdapter {
		/**
		 * Gives the adapter a reference to the enclosing fragment.
		 */
		public ContactRecordMainFragment fragment = ContactRecordMainFragment.this;

		public RecordsAdapter(Activity context, List<String> items) {
			super(context, items);
		}
	}
	
	
	/**
	 * The application context the row badges are built with.
	 */
	public static Context contextOf(ContactRecordMainFragment fragment) {
		return fragment.application;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppUser currentUser = AppUser.getDefaultUser();
		
		titles = new ArrayList<String>();
		
		// The create entry is added first, so row positions differ by one between users who can
		// and cannot create records.
		if (currentUser.canCreateContactRecord()) {
			titles.add (getString(R.string.contact_records_create_title));
		}
		
		titles.add (getString(R.string.contact_records_history_title));
		
		adapter = new RecordsAdapter (getActivity(), titles);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick (AdapterView<?> l, View v, int position, long id) {
		// Matching on the title string instead of the position keeps clicks correct whether or not
		// the create row exists.
		String title = titles.get(position);
		
		if (title.equals(getString(R.string.contact_records_create_title))) {
			pushFragment (new ContactRecordsFormFragment());
		} else if (title.equals(getString(R.string.contact_records_history_title))) {
			pushFragment (new ContactRecordsListFragment());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.menu_contact);
		
		// The local count is shown right away, before the network reply arrives.
		unreadCount = ContactRecords.countUnreadRecords();
		adapter.notifyDataSetChanged();
		
		
		AppUser currentUser = AppUser.getDefaultUser();
		WeakHashMap <String, String> params = new WeakHashMap<String, String>();
		params.put("userID", Integer.toString((currentUser.userID)));
		
		// The reply is handled in the client's callback, so the count and adapter update are
		// posted with runOnUiThread; a false success flag leaves stored records alone but still
		// recounts.
		APIHttpClient.post("/api/contactGetRecords", params, new APIHttpClient.FutureCallback() {
			@Override
			public void onGetData(int status, Object data) {
				JsonObject json = (JsonObject)data;
				boolean success = json.get("success").getAsBoolean();
				
				if (success) {
					ContactRecords.handleJsonArray(json.get ("data").getAsJsonArray());
				}
				
				runOnUiThread (new Runnable() {
					public void run() {
						unreadCount = ContactRecords.countUnreadRecords();
						adapter.notifyDataSetChanged();
					}
				});
				
			}
			
			// Exceptions are ignored, and the count taken from local data stays on screen.
			@Override
			public void onException(int status, Exception e) {
				
			}
		});
	}

}
