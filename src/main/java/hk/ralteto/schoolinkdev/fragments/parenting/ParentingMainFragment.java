/*
 * Once a non-null token is received, loads the parenting index page for the default user into the
 * web view. A null token leaves the view unchanged.
 */
package hk.ralteto.schoolinkdev.fragments.parenting;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ParentingMainFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token == null)
            return;

        AppUser user = AppUser.getDefaultUser();
        String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/parenting/index?access_token=%s&userID=%d", token, user.userID);
        webView.loadUrl(url);
    }
}
