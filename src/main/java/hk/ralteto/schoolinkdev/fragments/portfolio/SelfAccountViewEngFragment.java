/*
 * After an OAuth token arrives, loads the English description page for a student. The page gets
 * the logged-in user's ID, the viewed student's ID and the token. The title is fixed in onResume
 * instead of coming from the base class.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SelfAccountViewEngFragment extends BaseOAuthWebFragment {

	/**
	 * Both IDs stay 0 when there is no arguments bundle, and Bundle.getInt also returns 0 for a
	 * missing key.
	 */
	public int loginUserId, viewUserId;

	@Override
	public void onTokenReceived(String access_token) {
		if (access_token != null) {
			Bundle arguments = this.getArguments();
			if (arguments != null) {
				loginUserId = arguments.getInt("loginUserID");
				viewUserId = arguments.getInt("viewUserID");
			}

			StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
			// The order of values must match the placeholders: the login ID becomes userID, the
			// viewed ID becomes studentUserID, and the token comes last.
			String url = CallbackNotifier.appendFormatted("/portfolio/descriptionEng?userID=%d&studentUserID=%d&access_token=%s",
					new Object[]{loginUserId, viewUserId, access_token}, builder);
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean shouldUpdateTitle() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_self_account_eng);
	}

}
