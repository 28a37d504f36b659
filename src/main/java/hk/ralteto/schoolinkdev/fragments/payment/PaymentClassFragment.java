/*
 * Loads the class payment page for the default user into the OAuth web view once a token is
 * received. No arguments are read, so the page always targets AppUser.getDefaultUser().
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentClassFragment extends BaseOAuthWebFragment {

    @Override
    public boolean shouldUpdateTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_account_balance);
    }

    @Override
    public void onTokenReceived(String oauthToken) {
        // A null token leaves the web view unloaded. Otherwise the token and the default user's ID
        // fill the path pattern that is appended after the OAuth base URL.
        if (oauthToken != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            String url = CallbackNotifier.appendFormatted("/payment/class?access_token=%s&userID=%d", new Object[]{oauthToken, user.userID}, builder);
            webView.loadUrl(url);
        }
    }
}
