/*
 * When an OAuth token arrives, loads the student stamp search page for the default user into the
 * inherited web view; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.stamp;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StampSearchStudentsFragment extends BaseOAuthWebFragment {
	
	@Override
	public void onTokenReceived( String token) {
		if ( token != null ) {
			AppUser currentUser = AppUser.getDefaultUser();
			StringBuilder builder = new StringBuilder().append( OAuthManager.getOAuthBaseUrl( application ) );
			// The %s slot takes the token and %d takes the default user's integer ID.
			String url = CallbackNotifier.appendFormatted( "/stamp/searchStudentStamps?access_token=%s&userID=%d", new Object[] { token, currentUser.userID }, builder );
			webView.loadUrl( url );
		}
	}
	
}
