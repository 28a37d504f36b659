/*
 * Loads one student's attendance records into the inherited web view once an OAuth token arrives,
 * and sets the screen title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StudentRecordsFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String accessToken) {
		if (accessToken != null) {
			AppUser user = AppUser.getDefaultUser();
			
			
			// The arguments must carry studentUserID; the URL pairs the default user's ID with the
			// ID of the AppUser that findUser returns for it.
			String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/attendance/studentRecords?access_token=%s&userID=%d&studentUserID=%d", accessToken, user.userID, AppUser.findUser(getArguments().getInt("studentUserID")).userID);
			
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(R.string.attendance_menu_check_records);
	}

}
