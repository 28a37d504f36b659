/*
 * Opens the password-reset web page once an OAuth token arrives, and pops itself when the page
 * navigates to the completion URL. The page address carries the default user's ID only when such a
 * user exists.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.webkit.WebView;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ResetPasswordFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, leaving the web view as it was.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            if (defaultUser != null) {
                StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
                webView.loadUrl(CallbackNotifier.appendFormatted("/resetPassword/index?access_token=%s&userID=%d", new Object[]{token, defaultUser.userID}, builder));
            } else {
                StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
                webView.loadUrl(CallbackNotifier.appendFormatted("/resetPassword/index?access_token=%s", new Object[]{token}, builder));
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The match must be exact; the method returns false for this URL too, adding only the pop.
        if (url.equals("schoolink://completeResetPassword")) {
            popFragment();
        }
        return false;
    }
}
