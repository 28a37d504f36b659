/*
 * Opens the report-section reordering page in the OAuth web view for a viewed user, on behalf of
 * the logged-in user. Both IDs come from the "loginUserID" and "viewUserID" arguments when a token
 * arrives.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class ManageReportOrderFragment extends BaseOAuthWebFragment {

    public int loginUserID;
    public int viewUserID;

    @Override
    public boolean shouldUpdateTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_manage_report_order);
    }

    @Override
    public void onTokenReceived(String oauthToken) {
        if (oauthToken != null) {
            Bundle args = getArguments();
            // Without arguments the fields keep their earlier values, which start at 0, and those
            // values are still sent in the URL.
            if (args != null) {
                loginUserID = args.getInt("loginUserID");
                viewUserID = args.getInt("viewUserID");
            }

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // loginUserID is sent as the defaultUserID parameter.
            String url = CallbackNotifier.appendFormatted("/portfolio/reorderReportSections?defaultUserID=%d&userID=%d&access_token=%s", new Object[]{loginUserID, viewUserID, oauthToken}, builder);
            webView.loadUrl(url);
        }
    }
}
