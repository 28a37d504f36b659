/*
 * Opens the booking timetable web page once an access token arrives, with the token and the
 * default user's ID in the query; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingTimetableFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            String member = String.format("/booking/timetable?access_token=%s&userID=%d", accessToken, AppUser.getDefaultUser().userID);
            String url = OAuthManager.getOAuthBaseUrl(application) + member;
            webView.loadUrl(url);
        }
    }

    /**
     * Answers false to the base class's orientation lock check.
     */
    @Override
    public boolean shouldLockOrientation() {
        return false;
    }
}
