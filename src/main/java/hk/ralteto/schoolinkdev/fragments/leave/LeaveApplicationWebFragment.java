/*
 * Loads the leave-application web page once an OAuth token arrives, and ignores a null token.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class LeaveApplicationWebFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The default user's ID fills both defaultUserID and userID, so the page is always
            // opened for the default user.
            webView.loadUrl(CallbackNotifier.appendFormatted("/leave/index?access_token=%s&defaultUserID=%d&userID=%d", new Object[]{token, defaultUser.userID, defaultUser.userID}, builder));
        }
    }
}
