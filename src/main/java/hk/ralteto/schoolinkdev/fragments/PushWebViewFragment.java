package hk.ralteto.schoolinkdev.fragments;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Web page named by the "path" argument (a path on the OAuth web site, as sent by a web-view push
 * notification), loaded for the default user once an OAuth token arrives.
 */
public class PushWebViewFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, so the web view stays blank.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String path = (String) getArguments().getSerializable("path");
            // A path that already carries a query gets the token appended with "&".
            String separator = path.contains("?") ? "&" : "?";
            // The token and user ID go after the path. For example, path "/notice?id=5" with user
            // 7 gives "<base>/notice?id=5&access_token=<token>&userID=7". A path without "?" gets
            // "?" instead.
            String url = OAuthManager.getOAuthBaseUrl(application) + path + separator + String.format("access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }
}
