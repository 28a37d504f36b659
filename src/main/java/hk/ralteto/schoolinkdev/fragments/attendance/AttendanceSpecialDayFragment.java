package hk.ralteto.schoolinkdev.fragments.attendance;

import shared.code.text.format.StringFormatUtils;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Special Attendance Groups Taking (by teacher)
 */
public class AttendanceSpecialDayFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The page is built from the token and the current user only; a null token leaves the
            // web view untouched.
            String url = StringFormatUtils.appendFormatted("/attendance/specialDay?access_token=%s&userID=%d", new Object[]{token, user.userID}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_all_special_day);
    }
}
