/*
 * Once an OAuth token arrives, loads the SPE index page for the current default user into the
 * inherited web view; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.spe;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class SPEFragment extends BaseOAuthWebFragment {
	
	@Override
	public void onTokenReceived( String token) {
		if ( token != null ) {
			AppUser currentUser = AppUser.getDefaultUser();
			StringBuilder builder = new StringBuilder().append( OAuthManager.getOAuthBaseUrl( application ) );
			// The token fills %s and the user's ID fills %d.
			String url = CallbackNotifier.appendFormatted( "/spe/index?access_token=%s&userID=%d", new Object[] { token, currentUser.userID }, builder );
			webView.loadUrl( url );
		}
	}
	
}
