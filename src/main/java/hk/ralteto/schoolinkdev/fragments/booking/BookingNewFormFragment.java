/*
 * Opens the new booking form web page, which the main menu uses when multiple booking is enabled.
 * It appends the default user's ID and the received access token to the OAuth base URL; nothing
 * loads when the token is null.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingNewFormFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String member = String.format("/bookings/new?userID=%d&access_token=%s", user.userID, accessToken);
            String url = OAuthManager.getOAuthBaseUrl(application) + member;
            webView.loadUrl(url);
        }
    }
}
