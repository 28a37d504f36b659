/*
 * Shows the signed-in user's substitution schedule in the inherited web view once an OAuth token
 * arrives. It sets its own title on each resume instead of letting the base class update it.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MySubstitutionFragment extends BaseOAuthWebFragment {
	
	@Override
	public boolean shouldUpdateTitle() {
		// set title in onResume() method
		return false;
	}
	
	@Override
	public void onTokenReceived( String token ) {
		// A null token loads nothing and leaves the web view as it was.
		if ( token != null ) {
			AppUser currentUser = AppUser.getDefaultUser();
			StringBuilder builder = new StringBuilder().append( OAuthManager.getOAuthBaseUrl( application ) );
			String url = CallbackNotifier.appendFormatted( "/schedule/mySubstitutions?access_token=%s&userID=%d", new Object[] { token, currentUser.userID }, builder );
			webView.loadUrl( url );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle( R.string.schedule_my_substitution );
	}

}
