/*
 * Loads the server's away-attendance page into the web view once an OAuth token arrives, using the
 * default user's ID and the token, and sets the screen title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import shared.code.text.format.StringFormatUtils;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Attendance Activities
 */
public class AttendanceActivityFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token leaves the web view unloaded.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The argument order follows the placeholders: userID fills %d and the token fills %s.
            String url = StringFormatUtils.appendFormatted("/attendance/away?userID=%d&access_token=%s", new Object[]{user.userID, token}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_activity);
    }
}
