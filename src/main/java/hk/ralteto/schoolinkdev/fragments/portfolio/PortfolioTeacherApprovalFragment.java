/*
 * Once the base OAuth fragment delivers a token, loads the teacher approval web page for the
 * default user, with the token and userID as query parameters.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioTeacherApprovalFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String access_token) {
		// With a null token nothing is loaded.
		if (access_token != null) {
			AppUser appUser = AppUser.getDefaultUser();

			StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
			// The path is appended after the OAuth base URL, with %s taking the token and %d the
			// user's numeric ID.
			String url = CallbackNotifier.appendFormatted("/portfolio/teacherApproval?access_token=%s&userID=%d",
					new Object[]{access_token, appUser.userID}, builder);
			webView.loadUrl(url);
		}
	}
}
