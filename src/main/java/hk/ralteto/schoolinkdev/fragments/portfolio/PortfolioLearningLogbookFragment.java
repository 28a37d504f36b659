/*
 * Loads the learning logbook page for the default user in the OAuth web view once a token is
 * received, with the token and the user ID in the query.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioLearningLogbookFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String oauthToken) {
        // A null token skips loading entirely.
        if (oauthToken != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            String url = CallbackNotifier.appendFormatted("/portfolio/learningLogbook?access_token=%s&userID=%d", new Object[]{oauthToken, user.userID}, builder);
            webView.loadUrl(url);
        }
    }
}
