/*
 * Reuses ForgetPasswordFragment's confirmation, posting and result dialogs for a technical-support
 * enquiry. It overrides only the enquiry type, the extra technicalSupport form field, the inflated
 * layout and the title. Its onCreateView must bind every inherited field too, because the
 * inherited onActivityCreated and buildFormBody read them.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nortetra.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import okhttp3.FormBody;

public class TechnicalSupportFragment extends ForgetPasswordFragment implements View.OnClickListener {

    public EasyTextInputLayout technicalSupportLayout;

    @Override
    public String getEnquiryType() {
        return "technical";
    }

    @Override
    public FormBody.Builder buildFormBody() {
        FormBody.Builder formBody = super.buildFormBody();
        // Added after the inherited fields, enquiryType included, so the post carries the six
        // inputs plus this description.
        formBody.add("technicalSupport", technicalSupportLayout.getEditText().getText().toString());
        return formBody;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_technical_support, container, false);

        // The inherited fields are bound from this layout instead of the parent's; leaving one out
        // would leave it null when the inherited code reads it.
        this.studentNameLayout = (EasyTextInputLayout) view.findViewById(R.id.studentName);
        this.studentClassLayout = (EasyTextInputLayout) view.findViewById(R.id.studentClass);
        this.parentNameLayout = (EasyTextInputLayout) view.findViewById(R.id.parentName);
        this.parentMobileLayout = (EasyTextInputLayout) view.findViewById(R.id.parentMobilePhone);
        this.parentEmailLayout = (EasyTextInputLayout) view.findViewById(R.id.parentEmail);
        this.usernameLayout = (EasyTextInputLayout) view.findViewById(R.id.username);
        this.submitButton = (Button) view.findViewById(R.id.submitButton);
        this.technicalSupportLayout = (EasyTextInputLayout) view.findViewById(R.id.technicalSupport);

        UIHelpers.setButtonStyle(this.submitButton, getContext());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, which sets the forget-password title, so this title is
        // applied last.
        setTitle(R.string.login_fragment_technical_support_button);
    }
}
