/*
 * Once an OAuth token arrives, loads the course activity main menu into the web view, built from
 * the OAuth base URL, the token and the default user's ID. A null token loads nothing, and the
 * title is set again on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class CourseActivityAttendanceFragment extends BaseOAuthWebFragment {

	@Override
	public void onTokenReceived(String token) {
		if (null != token) {
			AppUser user = AppUser.getDefaultUser();
			String partialURL = String.format("/courseActivity/mainMenu?access_token=%s&userID=%d", token, user.userID);
			String url = OAuthManager.getOAuthBaseUrl(application) + partialURL;
			webView.loadUrl(url);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once, so the title comes back when returning to this
        // screen.
        setTitle(R.string.course_activities);
    }

}
