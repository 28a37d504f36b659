/*
 * Opens an API-backed menu item in the payment fragment's web view once a token arrives. The
 * address is the OAuth base URL followed by the item's path built from that token and the default
 * user.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class AppMenuAPIFragment extends CommonPaymentFragment {

    @Override
    public void onTokenReceived(String token) {

        AppMenuItems menuItem = (AppMenuItems) getArguments().getSerializable("menuItem");
        // A null token or a missing menuItem argument leaves the web view unloaded.
        if(token != null && menuItem != null){
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthBaseUrl(application) +  menuItem.getApiUrl(token, user);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
