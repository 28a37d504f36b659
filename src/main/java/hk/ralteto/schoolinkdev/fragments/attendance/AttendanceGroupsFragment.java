/*
 * Shows the server's general attendance page for groups in the web view once a non-null OAuth
 * token is received, using the default user's ID, and sets the title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import shared.code.text.format.StringFormatUtils;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Teacher's Groups Attendance
 */
public class AttendanceGroupsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The builder already holds the base URL, and appendFormatted gets the path pattern,
            // whose %s takes the token and %d the user ID.
            String url = StringFormatUtils.appendFormatted("/attendance/generalAttendance?access_token=%s&userID=%d", new Object[]{token, user.userID}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_all_groups);
    }
}
