package hk.ralteto.schoolinkdev.fragments.login;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Login page type "select customer": a web page where the user finds the school by its short
 * name. The page ends by navigating to "schoolink://selectCustomer/<customerID>"; that school
 * becomes the default customer and its login form opens.
 */
public class SelectCustomerFragment extends BaseOAuthWebFragment {

    @Override
    public boolean shouldLockOrientation() {
        // Returning false leaves the screen free to rotate on this page.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.login_fragment_select_school);
        disableSlidingMenu();
    }

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token != null) {
            CustomerInfo firstCustomer = CustomerInfo.getFirstCustomer();
            // The page URL carries the first stored customer's ID.
            String url = OAuthManager.getOAuthBaseUrl(application) + String.format("/customer/select?access_token=%s&customerID=%d", token, firstCustomer.customerID);
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("schoolink://selectCustomer/")) {
            selectCustomer(Integer.parseInt(url.substring("schoolink://selectCustomer/".length())));
            // Returning true keeps the WebView from trying to load the custom scheme.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Only a school stored with the first customer's settings can be chosen.
     */
    public void selectCustomer(int customerID) {
        // Only the list under the first customer's ID is searched; an ID not found there shows the
        // error dialog below.
        for (CustomerInfo customer : CustomerInfo.getCustomerList(CustomerInfo.getFirstCustomer().customerID)) {
            if (customer.customerID == customerID) {
                // The choice is saved as the default and set on the application before the login
                // form opens.
                CustomerInfo.setDefaultCustomerID(getActivity(), customerID);
                application.customer = customer;
                switchFragment(LoginFragment.newInstance(customer));
                return;
            }
        }
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.login_fragment_select_school_message, null);
    }
}
