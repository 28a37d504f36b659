/*
 * Loads the default user's group attendance page into the inherited web view once an OAuth access
 * token arrives, and sets the screen title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceUserGroupsFragment extends BaseOAuthWebFragment {
	
	@Override
	public void onTokenReceived(String accessToken) {
		// A null token loads nothing, and the web view keeps whatever it showed before.
		if (accessToken != null) {
			AppUser user = AppUser.getDefaultUser();
			String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/attendance/userGroupAttendance?access_token=%s&userID=%d", accessToken, user.userID);
			
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.attendance_menu_all_user_groups);
	}

}
