/*
 * Shows the server's class list for taking attendance in the web view, built from the OAuth base
 * URL, the token and the default user's ID, and sets the screen title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import shared.code.text.format.StringFormatUtils;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Teacher's Attendance
 */
public class AttendanceClassesFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // Nothing is loaded for a null token.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The argument order follows the placeholders: the token fills %s and userID fills %d.
            String url = StringFormatUtils.appendFormatted("/attendance/takeAttendanceClassesList?access_token=%s&userID=%d", new Object[]{token, user.userID}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_all_classes);
    }
}
