package hk.ralteto.schoolinkdev.fragments.emergency;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Emergency web page (send an emergency and see the records) for the default user, loaded once an
 * OAuth token arrives.
 */
public class EmergencyMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onResume() {
        // The title comes from a string resource here, not from server settings as on the ECA
        // page.
        title = getString(R.string.menu_emergency);
        super.onResume();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // Same URL shape as the ECA page, with the emergency path and the default user's ID.
            String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/emergency/index?access_token=%s&userID=%d", token, user.userID);
            webView.loadUrl(url);
        }
    }
}
