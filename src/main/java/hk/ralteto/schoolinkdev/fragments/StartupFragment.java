package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * First screen of the app. It loads the school's settings, then goes to the landing screen when a
 * user is logged in, or else to the school's login page type: access password, information page,
 * school selection or the login form.
 */
public class StartupFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_startup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tab bar stays hidden during startup and the login flow.
        hideTab();
        loadCustomerInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
    }

    /**
     * A failed load still goes on when settings were stored before; without any, the user is
     * asked to retry.
     */
    public void loadCustomerInfo() {
        showProgress();
        // Page changes are posted to the UI thread, because they replace fragments.
        AppManager.fetchCustomerInfo(application, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFirstPage();
                    }
                });
            }

            @Override
            public void onFailure() {
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Settings stored by an earlier successful load let the app start without
                        // a network.
                        if (CustomerInfo.getFirstCustomer() != null) {
                            showFirstPage();
                        } else {
                            UIHelpers.showNetworkRetryDialog(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    // A retry repeats the whole load, progress indicator included.
                                    loadCustomerInfo();
                                }
                            }, null);
                        }
                    }
                });
            }
        });
    }

    public void showFirstPage() {
        // A logged-in user skips every login page and gets the sliding menu. Login pages run with
        // the menu disabled.
        if (AppUser.getDefaultUser() != null) {
            enableSlidingMenu();
            goToLanding();
            return;
        }

        disableSlidingMenu();
        // Reached only after a successful fetch or after a stored customer was found, so this is
        // expected to be non-null.
        CustomerInfo firstCustomer = CustomerInfo.getFirstCustomer();
        Fragment fragment;
        if (firstCustomer.loginPageType == CustomerInfo.LOGIN_PAGE_PASSWORD) {
            fragment = new PasswordAccessFragment();
        } else if (firstCustomer.loginPageType == CustomerInfo.LOGIN_PAGE_INFORMATION) {
            fragment = new InformationFragment();
        } else if (firstCustomer.loginPageType == CustomerInfo.LOGIN_PAGE_SELECT_CUSTOMER && CustomerInfo.getDefaultCustomerID(getActivity()) == 0) {
            // The school is chosen once; retyping the domain on the login page clears the choice
            // and comes back here.
            fragment = new SelectCustomerFragment();
        } else {
            // Covers the login form type, unknown types, and selection pages whose school was
            // already chosen.
            fragment = LoginFragment.newInstance(CustomerInfo.getDefaultCustomer(getActivity()));
        }
        switchFragment(fragment);
    }
}
