/*
 * Shows payment history for one user in the OAuth web view, with the user picked by the "userID"
 * integer argument that the payment menu sets. Once a token arrives, the fragment looks that user
 * up and loads the history page, addressed with the token and the user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentBalanceFragment extends BaseOAuthWebFragment {

    public AppUser user;

    @Override
    public boolean shouldUpdateTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set here on each resume, while shouldUpdateTitle returns false.
        setTitle(R.string.menu_account_balance);
    }

    @Override
    public void onTokenReceived(String oauthToken) {
        if (oauthToken != null) {
            user = AppUser.findUser(getArguments().getInt("userID"));

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            String url = CallbackNotifier.appendFormatted("/payment/history?access_token=%s&userID=%d", new Object[]{oauthToken, user.userID}, builder);
            webView.loadUrl(url);
        }
    }
}
