/*
 * Builds the schedule menu as a list with one entry, the substitution page. Tapping that entry
 * pushes MySubstitutionFragment, but only while the network is available. The label list is
 * created in onActivityCreated before the adapter is attached, and the adapter reads it on every
 * call, so it must exist before the list asks for rows.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

public class ScheduleMainFragment extends BaseCommonListFragment {

	public ArrayList<String> items;
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public ImageView arrowView;
		public TextView labelView;
		public BadgeView badgeView;
	}
	
	public class ScheduleMainAdapter extends BaseAdapter {
		
		public int getCount() {
			return items.size();
		}
		
		public Object getItem( int position ) {
			return items.get( position );
		}
		
		public long getItemId( int position ) {
			return 0;
		}
		
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder viewHolder;
			
			if ( convertView == null ) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate( R.layout.listitem_common_arrow, parent, false );
				
				viewHolder = new ViewHolder();
				viewHolder.labelView = (TextView) convertView.findViewById( android.R.id.text1 );
				viewHolder.arrowView = (ImageView) convertView.findViewById( R.id.arrow );
				
				// The badge is attached to the label and coloured once per inflated row; recycled
				// rows reuse it through the holder.
				viewHolder.badgeView = new BadgeView( getSchoolLinkApplication( ScheduleMainFragment.this ), viewHolder.labelView );
				viewHolder.badgeView.setBadgeBackgroundColor( Color.RED );
				viewHolder.badgeView.setTextColor( Color.WHITE );

				convertView.setTag( viewHolder );
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			{
				UIHelpers.setArrowStyle( viewHolder.arrowView, getContext() );
			}
			
			{
				String label = items.get( position );
				viewHolder.labelView.setText( label );
			}
			
			{
				// Each bind hides the badge, so no row in this menu shows one.
				viewHolder.badgeView.hide();
			}

			return convertView;
		}
		
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		items = new ArrayList<String>();
		
		items.add( getString( R.string.schedule_my_substitution ) );
		
		listView.setAdapter( new ScheduleMainAdapter() );
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		// Only position 0 has a target; a tap while offline, or on any other row, does nothing.
		if ( application.isNetworkAvailable() && position == 0 ) {
			pushFragment( new MySubstitutionFragment() );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle( R.string.menu_schedule );
	}
	
	/**
	 * Static accessor for the inherited application field, used by the inner adapter to build
	 * badges.
	 */
	public static SchooLinkApplication getSchoolLinkApplication( ScheduleMainFragment fragment ) {
		return fragment.application;
	}
	
}
