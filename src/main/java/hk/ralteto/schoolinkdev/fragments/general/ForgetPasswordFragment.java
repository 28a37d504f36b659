/*
 * Collects a parent's and student's details in a form and, after the user confirms, posts them to
 * /api/contactCustomer along with an enquiry type. onCreateView binds the input layouts and the
 * submit button. onActivityCreated hides the phone or email field according to the customer's
 * delivery channel and wires the button. onClick asks for confirmation, shows progress, builds the
 * form through buildFormBody and posts it, and the result reaches a CompletionCallback that shows
 * a success dialog worded by channel or an error dialog. getEnquiryType and buildFormBody are the
 * points TechnicalSupportFragment overrides to change what is sent.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.nortetra.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These fields are assigned in onCreateView, here or in a subclass's version, and later read
     * by onActivityCreated and buildFormBody, so those must run after the view exists.
     */
    public Button submitButton;
    public EasyTextInputLayout studentNameLayout, studentClassLayout, parentNameLayout,
            parentMobileLayout, parentEmailLayout, usernameLayout;

    /**
     * Lets the success callback inside onClick reach the fragment's application field, from which
     * it reads the customer's delivery channel.
     */
    public static SchooLinkApplication applicationOf(ForgetPasswordFragment fragment) {
        return fragment.application;
    }

    /**
     * Sent as the enquiryType form field; TechnicalSupportFragment returns "technical" instead.
     */
    public String getEnquiryType() {
        return "forgetPassword";
    }

    /**
     * Reads the current text of all six inputs, so a layout hidden in onActivityCreated is still
     * read and sent, and appends enquiryType last; subclasses can add more fields to the returned
     * builder.
     */
    public FormBody.Builder buildFormBody() {
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("studentName", studentNameLayout.getEditText().getText().toString());
        formBody.add("studentClass", studentClassLayout.getEditText().getText().toString());
        formBody.add("parentName", parentNameLayout.getEditText().getText().toString());
        formBody.add("mobilePhone", parentMobileLayout.getEditText().getText().toString());
        formBody.add("email", parentEmailLayout.getEditText().getText().toString());
        formBody.add("username", usernameLayout.getEditText().getText().toString());
        formBody.add("enquiryType", getEnquiryType());
        return formBody;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pans the window so the focused field stays visible above the soft keyboard; onDestroy
        // replaces this mode.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        // Only the exact values "Email" and "Mobile Number" hide a field; any other value, such as
        // "Both", leaves both inputs shown.
        if (application.getCustomer().forgetPasswordDeliveryChannel.equals("Email")) {
            parentMobileLayout.setVisibility(View.GONE);
        }
        if (application.getCustomer().forgetPasswordDeliveryChannel.equals("Mobile Number")) {
            parentEmailLayout.setVisibility(View.GONE);
        }

        this.submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitButton) {
            UIHelpers.showConfirmDialog(getActivity(),
                    R.string.contact_form_submit_title,
                    R.string.contact_form_submit_message,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs only after the user confirms, and the form is built at this
                            // point, so the text present at confirmation is what gets posted.
                            showProgress();

                            FormBody.Builder formBody = buildFormBody();
                            AppManager.CompletionCallback callback = new AppManager.CompletionCallback() {
                                @Override
                                public void onSuccess() {
                                    hideProgress();
                                    // Dismissing any of the success dialogs calls popFragment.
                                    final Runnable onDismiss = new Runnable() {
                                        @Override
                                        public void run() {
                                            popFragment();
                                        }
                                    };
                                    // "Both" and "Email" get their own texts; any other value,
                                    // "Mobile Number" included, falls through to the phone
                                    // message.
                                    if (applicationOf(ForgetPasswordFragment.this)
                                            .getCustomer().forgetPasswordDeliveryChannel
                                            .equals("Both")) {
                                        UIHelpers.showMessageDialog(
                                                getActivity(),
                                                R.string.contact_form_success_title,
                                                R.string.contact_form_success_message_both,
                                                onDismiss
                                        );
                                    } else if (application.getCustomer().
                                            forgetPasswordDeliveryChannel
                                            .equals("Email")) {
                                        UIHelpers.showMessageDialog(
                                                getActivity(),
                                                R.string.contact_form_success_title,
                                                R.string.contact_form_success_message_email,
                                                onDismiss
                                        );
                                    } else {
                                        UIHelpers.showMessageDialog(
                                                getActivity(),
                                                R.string.contact_form_success_title,
                                                R.string.contact_form_success_message_phone,
                                                onDismiss
                                        );
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    hideProgress();
                                    // No dismiss action is passed, so after a failure the fragment
                                    // stays open and the entered text remains for another try.
                                    UIHelpers.showMessageDialog(
                                            getActivity(),
                                            R.string.contact_form_error_title,
                                            R.string.contact_form_error_message,
                                            null
                                    );
                                }
                            };
                            // The ResponseHandler wraps the callback so the result reaches
                            // onSuccess or onFailure, and both call hideProgress to end the
                            // progress shown above.
                            APIHttpClient.post(
                                    "/api/contactCustomer",
                                    formBody.build(),
                                    new AppManager.ResponseHandler(callback)
                            );
                        }
                    }
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These view ids must also exist in fragment_technical_support, which
        // TechnicalSupportFragment inflates while reusing this class's logic.
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);

        this.studentNameLayout = (EasyTextInputLayout) view.findViewById(R.id.studentName);
        this.studentClassLayout = (EasyTextInputLayout) view.findViewById(R.id.studentClass);
        this.parentNameLayout = (EasyTextInputLayout) view.findViewById(R.id.parentName);
        this.parentMobileLayout = (EasyTextInputLayout) view.findViewById(R.id.parentMobilePhone);
        this.parentEmailLayout = (EasyTextInputLayout) view.findViewById(R.id.parentEmail);
        this.usernameLayout = (EasyTextInputLayout) view.findViewById(R.id.username);
        this.submitButton = (Button) view.findViewById(R.id.submitButton);

        UIHelpers.setButtonStyle(this.submitButton, getContext());


        return view;
    }

    @Override
    public void onDestroy() {
        // Sets the keyboard to hidden before super.onDestroy, replacing the adjust-pan mode set in
        // onActivityCreated on the activity's window.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.login_fragment_forget_password_button);
    }
}
