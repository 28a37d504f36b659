/*
 * Shows the access-password form and checks the password with the server. A tap on the button
 * disables it, encodes the typed text with APIHelper.encodePassword and posts it to
 * /api/validateAccessPassword. Both network callbacks end in onPasswordChecked, which moves to the
 * UI thread, hides the progress and enables the button again. An accepted password opens
 * LoginFragment for the default customer; a rejected one shows the failure dialog and the form
 * stays.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Login page type "password": the school's access password has to be entered before the login
 * form is shown. The server checks the password, sent in the same encoded form as login passwords.
 */
public class PasswordAccessFragment extends BaseFragment implements View.OnClickListener {

    public TextView loginTitle;
    public EditText password;
    public Button enterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_access, container, false);
        loginTitle = (TextView) view.findViewById(R.id.loginTitle);
        password = (EditText) view.findViewById(R.id.password);
        enterButton = (Button) view.findViewById(R.id.enterButton);
        UIHelpers.setButtonStyle(enterButton, getContext());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());
        // With no default customer, the title keeps the text from the layout.
        if (customer != null) {
            loginTitle.setText(customer.getName());
        }
        enterButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.enterButton) {
            // The button stays disabled until onPasswordChecked runs, so further taps cannot start
            // another request while one is pending.
            enterButton.setEnabled(false);
            showProgress();

            Map<String, String> params = new WeakHashMap<String, String>();
            params.put("password", APIHelper.encodePassword(password.getText().toString()));
            APIHttpClient.post("/api/validateAccessPassword", params, new APIHttpClient.FutureCallback() {
                @Override
                public void onException(int statusCode, Exception e) {
                    // A network error is treated like a wrong password and shows the same dialog.
                    onPasswordChecked(false);
                }

                @Override
                public void onGetData(int statusCode, Object data) {
                    JsonObject result = (JsonObject) data;
                    // A null reply or a false success flag counts as rejected.
                    onPasswordChecked(result != null && result.get("success").getAsBoolean());
                }
            });
        }
    }

    public void onPasswordChecked(final boolean accepted) {
        // The callbacks may arrive off the main thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                enterButton.setEnabled(true);
                if (accepted) {
                    // The keyboard is closed before the login form replaces this screen.
                    UIHelpers.hideKeyboard(getActivity(), password.getWindowToken());
                    switchFragment(LoginFragment.newInstance(CustomerInfo.getDefaultCustomer(getActivity())));
                } else {
                    UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                }
            }
        });
    }
}
