/*
 * Opens the user's bookings web page with the access token and the default user's ID once the
 * token arrives; a null token loads nothing. On each resume it titles the screen with the my
 * bookings string.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MyBookingsFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser user = AppUser.getDefaultUser();
            String member = String.format("/booking/myBookings?access_token=%s&userID=%d", accessToken, user.userID);
            String url = OAuthManager.getOAuthBaseUrl(application) + member;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.booking_menu_my_bookings);
    }

    @Override
    public boolean shouldLockOrientation() {
        return false;
    }

    /**
     * Answers false to the base class's title update check, leaving the title that onResume sets.
     */
    @Override
    public boolean shouldUpdateTitle() {
        return false;
    }
}
