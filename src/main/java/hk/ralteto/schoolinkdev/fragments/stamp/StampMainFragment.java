/*
 * Builds the stamp menu from the customer's stamp settings and the current user's rights, then
 * opens a web page for the chosen entry. Users who can mark stamps get three fixed entries leading
 * to the search, create and exchange pages. Other users get their own name if they can take
 * stamps, plus each related user's name; each name opens that person's records. With at most one
 * entry, the records page replaces this fragment instead of a list being shown.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;

import java.util.ArrayList;
import java.util.List;

public class StampMainFragment extends BaseCommonListFragment {

	/**
	 * Loaded in onActivityCreated and read again on click and on resume for labels and the title.
	 */
	public StampSettings settings;
	public AppUser currentUser;
	/**
	 * Filled only on the branch for users who cannot mark stamps; onItemClick maps rows to it by
	 * offset.
	 */
	public List<AppUser> relatedUsers;
	public ArrayList<String> menuItems;
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		settings = StampSettings.findByCustomer( application.getCustomer().customerID );
		
		currentUser = AppUser.getDefaultUser();
		menuItems = new ArrayList<String>();
		
		if ( currentUser.canMarkStamp() ) {
			menuItems.add( settings.getMenuItemName( getString( R.string.stamp_menu_view_student_stamp_records ) ) );
			menuItems.add( settings.getMenuItemName( getString( R.string.stamp_menu_create_student_stamps ) ) );
			menuItems.add( settings.getMenuItemName( getString( R.string.stamp_menu_exchange_rewards ) ) );
			
			listView.setAdapter( new CommonListArrowAdapter( getActivity(), menuItems ) );
		} else {
			if ( currentUser.canTakeStamp() ) {
				menuItems.add( currentUser.getName() );
			}
			
			relatedUsers = AppUser.getRelatedUsers();
			
			for ( AppUser relatedUser : relatedUsers ) {
				menuItems.add( relatedUser.getName() );
			}
			
			// With a single entry, or none, no list is shown; the records page for that entry's
			// user (the current user when there is none) replaces this fragment directly.
			if ( menuItems.size() > 1 ) {
				listView.setAdapter( new CommonListArrowAdapter( getActivity(), menuItems ) );
			} else {
				Bundle arguments = new Bundle();
				// Example: a user who cannot take stamps and has one related user with ID 42 gets
				// the records for 42. With no related users, or when the user's own name is the
				// single entry, the current user's ID is used.
				arguments.putInt( "userID", !currentUser.canTakeStamp() && relatedUsers.size() == 1 ? relatedUsers.get( 0 ).userID : currentUser.userID );
				
				Fragment fragment = new StampRecordsFragment();
				fragment.setArguments( arguments );
				
				switchFragment( fragment );
			}
		}
	}
	
	/**
	 * Pushes a records page for student, titled with the customer's name for stamp records; the
	 * records page reads the ID back from its arguments.
	 */
	public void openStampRecords( AppUser student ) {
		Bundle arguments = new Bundle();
		arguments.putInt( "userID", student.userID );
		
		StampRecordsFragment fragment = new StampRecordsFragment();
		fragment.setArguments( arguments );
		fragment.title2 = settings.getMenuItemName( getString( R.string.stamp_menu_stamp_records ) );
		
		pushFragment( fragment );	
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		if ( currentUser.canMarkStamp() ) {
			String menuName = menuItems.get( position );
			
			// The row is matched by rebuilding each label exactly as in onActivityCreated, not by
			// its position.
			if ( menuName.equals( settings.getMenuItemName( getString( R.string.stamp_menu_view_student_stamp_records ) ) ) ) {
				Bundle arguments = new Bundle();
				arguments.putInt( "userID", currentUser.userID );

				StampSearchStudentsFragment fragment = new StampSearchStudentsFragment();
				fragment.setArguments( arguments );
				fragment.title = settings.getMenuItemName( getString( R.string.stamp_menu_view_student_stamp_records ) );
				
				pushFragment( fragment );
			} else if ( menuName.equals( settings.getMenuItemName( getString( R.string.stamp_menu_create_student_stamps ) ) ) ) {
				Bundle arguments = new Bundle();
				arguments.putInt( "userID", currentUser.userID );
	
				StampCreateStampsFragment fragment = new StampCreateStampsFragment();
				fragment.setArguments( arguments );
				fragment.title = settings.getMenuItemName( getString( R.string.stamp_menu_create_student_stamps ) );
				
				pushFragment( fragment );
			} else if ( menuName.equals( settings.getMenuItemName( getString( R.string.stamp_menu_exchange_rewards ) ) ) ) {
				Bundle arguments = new Bundle();
				arguments.putInt( "userID", currentUser.userID );
			
				StampExchangeStampsFragment fragment = new StampExchangeStampsFragment();
				fragment.setArguments( arguments );
				fragment.title = settings.getMenuItemName( getString( R.string.stamp_menu_exchange_rewards ) );
				
				pushFragment( fragment );
			} else {
				AppUser relatedUser = relatedUsers.get( position - ( menuName.length() - relatedUsers.size() ) );
				openStampRecords( relatedUser );
			}
		} else if ( currentUser.canTakeStamp() ) {
			// Row 0 holds the current user's own name, so related users start at row 1; for
			// example, row 2 opens relatedUsers.get(1).
			if ( position == 0 ) {
				openStampRecords( currentUser );
			} else {
				AppUser relatedUser = relatedUsers.get( position - 1 );
				openStampRecords( relatedUser );
			}
		} else {
			// Without stamp rights the rows hold only related users, so positions map one to one.
			AppUser relatedUser = relatedUsers.get( position );
			openStampRecords( relatedUser );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle( settings.getMenuName() );
	}
	
}
