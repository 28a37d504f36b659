package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import android.net.Uri;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;

/**
 * Teacher leave web page for the default user, loaded once an OAuth token arrives. A push
 * notification passes the page to open as "leaveReactUrl"; without it the module's index opens.
 */
public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onResume() {
        // The title comes from the settings when they exist; otherwise title keeps its previous
        // value.
        TeacherLeaveSettings settings = TeacherLeaveSettings.teacherLeaveSettings();
        if (settings != null) {
            title = settings.getName();
        }
        super.onResume();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String path = "/teacherLeave/index";
            // A given "leaveReactUrl" replaces the default index path.
            if (getArguments() != null && getArguments().getString("leaveReactUrl") != null) {
                path = getArguments().getString("leaveReactUrl");
            }
            // A full URL from the notification is used as it is; a path is put on the OAuth site.
            // The token is added only when the page is on the OAuth site's host.
            String baseUrl = OAuthManager.getOAuthBaseUrl(application);
            String url = path.startsWith("http") ? path : baseUrl + path;
            String baseHost = Uri.parse(baseUrl).getHost();
            // Hosts are compared ignoring case. When the base URL has no host, the token is never
            // added.
            if (baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                // The separator keeps any existing query, e.g. ".../a?x=1" becomes
                // ".../a?x=1&access_token=T&userID=3".
                url += (url.contains("?") ? "&" : "?") + String.format("access_token=%s&userID=%d", token, user.userID);
            }
            webView.loadUrl(url);
        }
    }
}
