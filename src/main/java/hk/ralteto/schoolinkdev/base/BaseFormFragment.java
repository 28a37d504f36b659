/*
 * Form screen base for the qmbform library: createDescriptor builds a FormDescriptor styled by
 * buildCellConfig, and formValues holds entries by key for the lookup helpers. The fragment is
 * retained across configuration changes, so formValues and formDescriptor survive rotation. While
 * resumed the window pans for the keyboard, and on pause its soft input state is set to hidden;
 * listView is bound from the form layout in onViewCreated.
 */
package hk.ralteto.schoolinkdev.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.HashMap;

public class BaseFormFragment extends BaseImagePickerFragment {

    public FormManager formManager;
    public ListView listView;
    public FormDescriptor formDescriptor;
    public HashMap<String, Object> formValues = new HashMap<>();

    /**
     * Maps the library's appearance and colour keys to styles and colours; value, section and
     * footer labels all use the theme's arrow colour, both disabled keys use the disabled colour,
     * and the fragment must be attached because it reads the activity and its theme.
     */
    public HashMap<String, Object> buildCellConfig() {
        final HashMap<String, Object> cellDict = new HashMap<>();
        cellDict.put("FORM_APPEARANCE_SECTION", R.style.TextAppearance_Form_Section);
        cellDict.put("FORM_APPEARANCE_FOOTER", R.style.TextAppearance_Form_Footer);
        cellDict.put("FORM_APPEARANCE_TEXT_LABEL", R.style.TextAppearance_Form_Label);
        cellDict.put("FORM_APPEARANCE_TEXT_VALUE", R.style.TextAppearance_Form_Value);
        cellDict.put("FORM_APPEARANCE_BUTTON", R.style.TextAppearance_Form_Button);

        cellDict.put("FORM_COLOR_LABEL", Color.BLACK);
        cellDict.put("FORM_COLOR_VALUE", UIHelpers.getArrowColor(getActivity()));
        cellDict.put("FORM_SECTION_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));
        cellDict.put("FORM_FOOTER_COLOR_LABEL", UIHelpers.getArrowColor(getContext()));

        cellDict.put("FORM_COLOR_LABEL_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));
        cellDict.put("FORM_COLOR_VALUE_DISABLED", ResourcesCompat.getColor(getResources(), R.color.disabled, getActivity().getTheme()));
        return cellDict;

    }

    @Override
    public void onGetImage(String photoPath) {

    }

    /**
     * Returns the stored object, or null when the key is absent or maps to null.
     */
    public Object getValue2(String key) {
        if (formValues.containsKey(key)) {
            return formValues.get(key);
        }
        return null;
    }

    /**
     * Casts the stored object to Value, so a key holding any other type throws ClassCastException.
     */
    public Value<?> getFormValue(String key) {
        if (formValues.containsKey(key)) {
            return (Value<?>) formValues.get(key);
        }
        return null;
    }

    /**
     * True for a key present with a null value as well.
     */
    public boolean hasValue(String key) {
        if (formValues.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces any existing descriptor; call it only after attach, since buildCellConfig reads the
     * activity's resources.
     */
    public void createDescriptor() {
        formDescriptor = FormDescriptor.newInstance();
        this.formDescriptor.setCellConfig(buildCellConfig());
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment so that it keeps existing in background
        setRetainInstance(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_form, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves the keyboard hidden once this form stops being in the foreground.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
    }
}
