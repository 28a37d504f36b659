package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Web page with the reply results of the message given as "messageID", opened for the default
 * user once an OAuth token arrives.
 */
public class ViewResultFragment extends BaseOAuthWebFragment {

    /**
     * title is set before super.onResume() is called; keep this order.
     */
    @Override
    public void onResume() {
        title = getString(R.string.message_detail_view);
        super.onResume();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            int messageID = getArguments().getInt("messageID");
            // The arguments and the default user must be present. A missing "messageID" gives 0.
            // Example: base + "/message/viewResult?access_token=T&userID=3&messageID=5".
            String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/message/viewResult?access_token=%s&userID=%d&messageID=%d", token, user.userID, messageID);
            webView.loadUrl(url);
        }
    }
}
