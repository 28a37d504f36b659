package com.quemb.qmbform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A booking-style form: the user types the purpose and picks the required resource type; each
 * change reaches the listener, and the form validates once the required row has a value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormManagerTest {

    @Test
    public void userChangesReachListenerAndFillRequiredRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView listView = new ListView(activity);
        activity.setContentView(listView);

        FormDescriptor form = FormDescriptor.newInstance();
        SectionDescriptor general = SectionDescriptor.newInstance("general", "General");
        form.addSection(general);
        RowDescriptor typeRow = RowDescriptor.newInstance("resourceTypeID", "selectorPickerDialog", "Type");
        typeRow.setDataSource(new DataSource<String>() {
            @Override
            public void loadData(DataSourceListener<String> listener) {
                listener.onDataSourceLoaded(Arrays.asList("Room", "Projector"));
            }
        });
        typeRow.setRequired(true);
        general.addRow(typeRow);
        RowDescriptor purposeRow = RowDescriptor.newInstance("bookingPurpose", "textInline", "Purpose");
        general.addRow(purposeRow);

        final HashMap<String, Object> formValues = new HashMap<>();
        FormManager formManager = new FormManager();
        formManager.setup(form, listView, activity, false);
        formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
            @Override
            public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                if (newValue == null) {
                    formValues.remove(rowDescriptor.getTag());
                } else {
                    formValues.put(rowDescriptor.getTag(), newValue);
                }
            }
        });

        List<RowValidationError> errors = form.getFormValidation(activity).getRowValidationErrors();
        assertEquals(1, errors.size());
        assertSame(typeRow, errors.get(0).getRowDescriptor());

        // Items: section title, type row, purpose row.
        ViewGroup purposeView = (ViewGroup) listView.getAdapter().getView(2, null, listView);
        EditText purposeField = findEditText(purposeView);
        purposeField.setText("Meeting");
        assertEquals("Meeting", ((Value<?>) formValues.get("bookingPurpose")).getValue());
        assertEquals("Meeting", form.getFormValues().get("bookingPurpose"));

        purposeField.setText("");
        assertTrue(!formValues.containsKey("bookingPurpose"));
        assertNull(form.getFormValues().get("bookingPurpose"));

        View typeView = listView.getAdapter().getView(1, null, listView);
        typeView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);

        assertEquals("Projector", ((Value<?>) formValues.get("resourceTypeID")).getValue());
        assertEquals("Projector", form.getFormValues().get("resourceTypeID"));
        assertTrue(form.getFormValidation(activity).getRowValidationErrors().isEmpty());
    }

    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
        }
        return null;
    }
}
