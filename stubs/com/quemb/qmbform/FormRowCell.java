// Part of the QMBForm replacement (library not served): the view of one form row, built in code.
package com.quemb.qmbform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Text rows hold a String (Float for numberInline), null when empty; check and switch rows a
 * Boolean; date and time rows a Date; picker rows the chosen object; image rows a file path or
 * an http URL.
 */
class FormRowCell extends FormManager.Cell {

    private final FormManager mManager;
    private final RowDescriptor mRow;
    private final Activity mActivity;
    private final LinearLayout mView;
    private final TextView mLabel;
    private EditText mEditText;
    private CompoundButton mCheck;
    private ImageView mImage;
    private TextView mValueText;
    private Button mDeleteButton;
    private String mShownImage;
    private boolean mBinding;

    FormRowCell(FormManager manager, RowDescriptor row) {
        mManager = manager;
        mRow = row;
        mActivity = manager.getActivity();
        String type = row.getRowType();
        boolean stacked = "textViewInline".equals(type);

        mView = new LinearLayout(mActivity);
        mView.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(FormManager.dp(mView, 16), FormManager.dp(mView, 12), FormManager.dp(mView, 16), FormManager.dp(mView, 12));
        mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mLabel = new TextView(mActivity);
        mView.addView(mLabel, stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if ("textInline".equals(type) || "textViewInline".equals(type) || "numberInline".equals(type)) {
            mEditText = new EditText(mActivity);
            if ("numberInline".equals(type)) {
                mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (stacked) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                mEditText.setSingleLine(true);
            }
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!mBinding) {
                        Object value = valueOfText(s.toString());
                        mManager.onUserValue(mRow, value == null ? null : new Value<>(value));
                    }
                }
            });
            mView.addView(mEditText, stacked ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else if ("booleanCheck".equals(type) || "booleanSwitch".equals(type)) {
            mCheck = "booleanCheck".equals(type) ? new CheckBox(mActivity) : new Switch(mActivity);
            mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mBinding) {
                        mManager.onUserValue(mRow, new Value<>(isChecked));
                    }
                }
            });
            mView.addView(mCheck);
        } else {
            if ("image".equals(type)) {
                mImage = new ImageView(mActivity);
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = FormManager.dp(mView, 64);
                mView.addView(mImage, 0, new LinearLayout.LayoutParams(size, size));
            }
            mValueText = new TextView(mActivity);
            mValueText.setGravity(Gravity.END);
            mView.addView(mValueText);
        }

        if (row.getSectionDescriptor() != null && row.getSectionDescriptor().isMultivalueSection()) {
            mDeleteButton = new Button(mActivity);
            mDeleteButton.setText("\u2212");
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mManager.onDeleteRow(mRow);
                }
            });
            mView.addView(mDeleteButton);
        }

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClicked();
            }
        });
        bind();
    }

    @Override
    View getView() {
        return mView;
    }

    @Override
    void bind() {
        mBinding = true;
        Map<String, Object> config = mRow.getCellConfig();
        boolean disabled = mRow.getDisabled();
        Object value = mRow.getValue() != null ? mRow.getValue().getValue() : null;

        mLabel.setText(mRow.getTitle());
        FormManager.style(mLabel, config, "FORM_APPEARANCE_TEXT_LABEL", disabled ? "FORM_COLOR_LABEL_DISABLED" : "FORM_COLOR_LABEL");
        Object background = config != null ? config.get("BACKGROUND_COLOR") : null;
        if (background instanceof Integer) {
            mView.setBackgroundColor((Integer) background);
        } else {
            mView.setBackground(null);
        }

        if (mEditText != null) {
            FormManager.style(mEditText, config, "FORM_APPEARANCE_TEXT_VALUE", disabled ? "FORM_COLOR_VALUE_DISABLED" : "FORM_COLOR_VALUE");
            // Text that already stands for the value is left alone, so typing is not disturbed.
            if (!Objects.equals(valueOfText(mEditText.getText().toString()), value)) {
                mEditText.setText(value == null ? "" : value.toString());
            }
            mEditText.setEnabled(!disabled);
        }
        if (mCheck != null) {
            mCheck.setChecked(Boolean.TRUE.equals(value));
            mCheck.setEnabled(!disabled);
        }
        if (mValueText != null) {
            FormManager.style(mValueText, config, "FORM_APPEARANCE_TEXT_VALUE", disabled ? "FORM_COLOR_VALUE_DISABLED" : "FORM_COLOR_VALUE");
            mValueText.setText(displayText(value));
        }
        if (mImage != null && !Objects.equals(mShownImage, value)) {
            String shown = mShownImage;
            mShownImage = value != null ? value.toString() : null;
            if (mShownImage != null && mShownImage.startsWith("http")) {
                // A remote picture loads through the app's image loader and stays in its disk cache.
                ImageLoader.getInstance().displayImage(mShownImage, mImage,
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
            } else {
                if (shown != null && shown.startsWith("http")) {
                    ImageLoader.getInstance().cancelDisplayTask(mImage);
                }
                mImage.setImageBitmap(mShownImage != null ? thumbnail(mShownImage) : null);
            }
        }
        if (mDeleteButton != null) {
            mDeleteButton.setVisibility(disabled ? View.GONE : View.VISIBLE);
        }
        mBinding = false;
    }

    private Object valueOfText(String text) {
        if (text.isEmpty()) {
            return null;
        }
        if ("numberInline".equals(mRow.getRowType())) {
            try {
                return Float.valueOf(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return text;
    }

    private String displayText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            if ("time".equals(mRow.getRowType())) {
                return android.text.format.DateFormat.getTimeFormat(mActivity).format((Date) value);
            }
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) value);
        }
        if ("image".equals(mRow.getRowType())) {
            return new File(value.toString()).getName();
        }
        return value.toString();
    }

    private void onClicked() {
        mManager.onRowClick(mRow);
        if (mRow.getDisabled()) {
            return;
        }
        String type = mRow.getRowType();
        if (mEditText != null) {
            mEditText.requestFocus();
        } else if (mCheck != null) {
            mCheck.toggle();
        } else if ("date".equals(type)) {
            pickDate();
        } else if ("time".equals(type)) {
            pickTime();
        } else if ("selectorPickerDialog".equals(type)) {
            pickChoice();
        } else if ("image".equals(type)) {
            pickImage();
        }
    }

    private Calendar valueCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (mRow.getValue() != null && mRow.getValue().getValue() instanceof Date) {
            calendar.setTime((Date) mRow.getValue().getValue());
        }
        return calendar;
    }

    /**
     * Bounded by FORM_DATE_PICKER_MIN_DATE and FORM_DATE_PICKER_MAX_DATE; the time of day of the
     * old value is kept.
     */
    private void pickDate() {
        final Calendar calendar = valueCalendar();
        DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                mManager.onUserValue(mRow, new Value<>(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Map<String, Object> config = mRow.getCellConfig();
        if (config != null && config.get("FORM_DATE_PICKER_MIN_DATE") instanceof Date) {
            dialog.getDatePicker().setMinDate(((Date) config.get("FORM_DATE_PICKER_MIN_DATE")).getTime());
        }
        if (config != null && config.get("FORM_DATE_PICKER_MAX_DATE") instanceof Date) {
            dialog.getDatePicker().setMaxDate(((Date) config.get("FORM_DATE_PICKER_MAX_DATE")).getTime());
        }
        dialog.show();
    }

    /**
     * The time picked is rounded down to FORM_TIME_PICKER_HOUR_INTERVAL and
     * FORM_TIME_PICKER_MINUTE_INTERVAL; the date of the old value is kept.
     */
    private void pickTime() {
        final Calendar calendar = valueCalendar();
        Map<String, Object> config = mRow.getCellConfig();
        final int hourInterval = interval(config, "FORM_TIME_PICKER_HOUR_INTERVAL");
        final int minuteInterval = interval(config, "FORM_TIME_PICKER_MINUTE_INTERVAL");
        new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay - hourOfDay % hourInterval);
                calendar.set(Calendar.MINUTE, minute - minute % minuteInterval);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                mManager.onUserValue(mRow, new Value<>(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(mActivity)).show();
    }

    private static int interval(Map<String, Object> config, String key) {
        Object value = config != null ? config.get(key) : null;
        return value instanceof Integer && (Integer) value > 0 ? (Integer) value : 1;
    }

    @SuppressWarnings("unchecked")
    private void pickChoice() {
        DataSource<Object> dataSource = (DataSource<Object>) mRow.getDataSource();
        if (dataSource == null) {
            return;
        }
        dataSource.loadData(new DataSourceListener<Object>() {
            @Override
            public void onDataSourceLoaded(final List<?> list) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChoices(list);
                    }
                });
            }
        });
    }

    private void showChoices(final List<?> list) {
        CharSequence[] labels = new CharSequence[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(list.get(i));
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(mRow.getTitle())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mManager.onUserValue(mRow, new Value<>(list.get(which)));
                    }
                })
                .show();
    }

    private void pickImage() {
        ImageDelegate delegate = mRow.getImageDelegate();
        if (delegate == null) {
            return;
        }
        delegate.pickImage(new ImageDelegateListener() {
            @Override
            public void onPickImage(String path) {
                mManager.onUserValue(mRow, path == null ? null : new Value<>(path));
            }
        });
    }

    private Bitmap thumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int target = FormManager.dp(mView, 64);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= target && options.outHeight / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
