/*
 * Shows the signed-in user's activity events page in the inherited web view once an OAuth token
 * arrives; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.activities;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ActivityMainFragment extends BaseOAuthWebFragment {
    public ActivityMainFragment() {
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // For token "abc" and userID 42 the path is
            // /activity/events?access_token=abc&userID=42, which is then prefixed with the OAuth
            // base URL.
            String activityURL = String.format("/activity/events?access_token=%s&userID=%d", token, user.userID);
            activityURL = OAuthManager.getOAuthBaseUrl(application) + activityURL;
            webView.loadUrl(activityURL);
        }
    }
}
