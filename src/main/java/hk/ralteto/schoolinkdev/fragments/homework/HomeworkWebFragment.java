/*
 * Loads the homework web page for the user whose ID was passed as the "userID" argument, once an
 * OAuth token is available. The address carries that user's ID, the default user's ID and the
 * token, and a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class HomeworkWebFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.findUser(getArguments().getInt("userID"));
            AppUser defaultUser = AppUser.getDefaultUser();
            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            webView.loadUrl(CallbackNotifier.appendFormatted("/homework/index?userID=%d&defaultUserID=%s&access_token=%s", new Object[]{user.userID, defaultUser.userID, token}, builder));
        }
    }
}
