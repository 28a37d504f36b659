package hk.ralteto.schoolinkdev.fragments.attendance;

import shared.code.text.format.StringFormatUtils;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Display Attendance Records
 */
public class AttendanceRecordsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The records list shows the current default user's classes, so the URL carries no
            // student ID.
            String url = StringFormatUtils.appendFormatted("/attendance/studentRecordsClassesList?access_token=%s&userID=%d", new Object[]{token, user.userID}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_check_records);
    }
}
