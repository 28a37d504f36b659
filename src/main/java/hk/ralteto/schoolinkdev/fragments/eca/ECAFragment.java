package hk.ralteto.schoolinkdev.fragments.eca;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;

/**
 * Extra-curricular activities web page for the default user, loaded once an OAuth token arrives.
 * The title is the ECA module name from the customer's settings.
 */
public class ECAFragment extends BaseOAuthWebFragment {

    @Override
    public void onResume() {
        ECASettings settings = ECASettings.ecaSettings();
        // With no ECA settings the title keeps whatever value it had before.
        if (settings != null) {
            title = settings.getName();
        }
        super.onResume();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // The token goes in through %s exactly as it came; the default user's ID is formatted
            // as a decimal integer.
            String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/eca/index?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }
}
