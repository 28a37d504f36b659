/*
 * Once an OAuth token arrives, loads the stamp records page for the user whose ID comes in the
 * "userID" argument. The fragment titles itself from title2, which the opener must set before it
 * resumes.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import android.os.Bundle;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampRecordsFragment extends BaseOAuthWebFragment {
	
	public String title2;
	
	public AppUser student;
	
	@Override
	public boolean shouldUpdateTitle() {
		return false;
	}
	
	@Override
	public void onTokenReceived( String token) {
		if ( token != null ) {
			Bundle arguments = getArguments();
			// The ID is looked up among known users, and the found user's ID goes into the URL.
			student = AppUser.findUser( arguments.getInt( "userID" ) );
			StringBuilder builder = new StringBuilder().append( OAuthManager.getOAuthBaseUrl( application ) );
			String url = CallbackNotifier.appendFormatted( "/stamp/myStamps?access_token=%s&userID=%d", new Object[] { token, student.userID }, builder );
			webView.loadUrl( url );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle( title2 );
	}
}
