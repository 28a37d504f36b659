/*
 * Lets the signed-in user change their password. onViewCreated binds the three fields and the
 * buttons, and onClick validates the input before posting the encoded passwords to the
 * change-password API. Validation stops at the first failing check, in the order current, new,
 * confirm, then match, and shows a single error dialog. While a request is in flight, the send
 * button is disabled and progress is shown, and both callbacks restore them. showSkipButton
 * decides whether the skip button appears and where a successful change leads.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    public EditText currentPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public Button sendButton;
    public Button skipButton;
    /**
     * Read in onViewCreated and after a successful change, so it must be set before the view is
     * created. When true, a successful change goes to the landing screen instead of popping back.
     */
    public boolean showSkipButton = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.change_password_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }


    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.sendButton){

            // Only empty strings fail these checks; input made of spaces alone passes.
            if(currentPasswordField.getText().toString().isEmpty()){

                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_current_password_hint, null);

            }
            else if(newPasswordField.getText().toString().isEmpty()){

                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_new_password_hint, null);

            }
            else if(confirmPasswordField.getText().toString().isEmpty()){

                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_confirm_password_hint, null);
            }
            else if(!confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString())){

                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_confirm_password_mismatch, null);
            }
            else{
                // Disabling the button first stops a second tap from sending a duplicate request
                // before the response returns.
                sendButton.setEnabled(false);
                showProgress();

                Activity activity = getActivity();
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the request starts.
                imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

                Map<String, String> params = new WeakHashMap<>();
                params.put("userID", Integer.toString(AppUser.getDefaultUser().userID));
                // Each of the three passwords goes through APIHelper.encodePassword before it is
                // added to the parameters.
                params.put("currentPassword", APIHelper.encodePassword(currentPasswordField.getText().toString()));
                params.put("newPassword", APIHelper.encodePassword(newPasswordField.getText().toString()));
                params.put("confirmPassword", APIHelper.encodePassword(confirmPasswordField.getText().toString()));
                APIHttpClient.post("/api/changePassword", params, new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onException(int statusCode, Exception e) {

                        e.printStackTrace();
                        // Status 403 shows the change-failed message; any other failure is
                        // reported as a network error.
                        if(statusCode == 403) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title,R.string.change_password_failed_message,null);

                        }
                        else {
                            UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                        }
                        // Progress and the button are reset on the UI thread, so the user can
                        // retry.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgress();
                                sendButton.setEnabled(true);
                            }
                        });

                    }

                    @Override
                    public void onGetData(int statusCode, JsonObject data) {

                        // Only status 200 counts as success. The dialog's runnable then leaves the
                        // screen: to the landing page when the skip option is on, or back
                        // otherwise.
                        if(statusCode == 200){

                            UIHelpers.showMessageDialog(getActivity(), R.string.change_password_title, R.string.change_password_sucess_message, new Runnable() {
                                @Override
                                public void run() {
                                    if (showSkipButton) {
                                        goToLanding();
                                    } else {
                                        popFragment();
                                    }
                                }
                            });
                        }
                        else{
                            // Any other status shows the failure dialog and keeps the screen open.
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_failed_message, null);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgress();
                                sendButton.setEnabled(true);
                            }
                        });
                    }
                });



            }
        }
        else if(view.getId() == R.id.skipButton){

            // Skipping goes straight to the landing screen without sending any request.
            goToLanding();

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentPasswordField = view.findViewById(R.id.currentPassword);
        newPasswordField = view.findViewById(R.id.newPassword);
        confirmPasswordField = view.findViewById(R.id.confirmPassword);
        sendButton = view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);
        UIHelpers.setButtonStyle(sendButton, getContext());

        skipButton = view.findViewById(R.id.skipButton);
        // Without the skip option the button is hidden, so only the send button can reach onClick.
        if(showSkipButton == true){
            skipButton.setOnClickListener(this);
        }
        else{
            skipButton.setVisibility(View.GONE);
        }
    }
}
