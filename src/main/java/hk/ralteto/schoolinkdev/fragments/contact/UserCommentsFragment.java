/*
 * Once an OAuth token arrives, loads the user comments form into the web view, passing the token
 * and the default user's ID as query parameters after the OAuth base URL. A null token leaves the
 * page unloaded.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class UserCommentsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (null != token) {
            AppUser user = AppUser.getDefaultUser();
            String partialURL = String.format("/userComments/form?access_token=%s&userID=%d", token, user.userID);
            String url = OAuthManager.getOAuthBaseUrl(application) + partialURL;
            webView.loadUrl(url);
        }
    }
}
