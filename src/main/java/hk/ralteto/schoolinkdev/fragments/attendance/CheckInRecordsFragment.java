/*
 * Shows one month of check-in and check-out times as a table, with buttons to step between months.
 * monthOffset is the shared state: updateMonthLabel and loadRecords each apply it to the current
 * date, so every change is followed by both calls. loadRecords fetches that month for userId
 * through AppManager, parses the JSON array into records, and then rebuilds tableLayout on the UI
 * thread as a header row plus one row per record. onActivityCreated starts the first load itself
 * only when userIds is empty.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseRecordsFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CheckInRecordsFragment extends BaseRecordsFragment implements OnClickListener {

	/**
	 * Months away from the current month, where 0 is this month and -1 the previous one; the label
	 * and the fetch both add it to today's date, so they always name the same month.
	 */
	public int monthOffset = 0;
	public TableLayout tableLayout;
	public Button prevButton;
	public Button nextButton;
	public TextView monthText;
	public int userId;
	public String monthYear;
	public List<CheckInRecords> records;

	/**
	 * Appends one row of three centered 16dip cells to tableLayout. It serves both the header
	 * captions and each record, so tableLayout must already be bound by onViewCreated.
	 */
	public void addRecordRow (String date, String checkInTime, String checkOutTime) {
		TableRow row = new TableRow(getActivity());
		row.setPadding(10, 10, 10, 10);

		TextView textView = new TextView(getActivity());
		textView.setText(date);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.f);
		
		TextView textView2 = new TextView(getActivity());
		textView2.setText(checkInTime);
		textView2.setGravity(Gravity.CENTER);
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.f);
		
		TextView textView3 = new TextView(getActivity());
		textView3.setText(checkOutTime);
		textView3.setGravity(Gravity.CENTER);
		textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.f);
		
		row.addView(textView);
		row.addView(textView2);
		row.addView(textView3);
		tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}

	public void loadRecords() {
		// Calendar.add also rolls the year, so an offset of -1 in January asks for December of the
		// year before.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, monthOffset);

		AppManager.getCheckInRecords(userId, calendar, new AppManager.GetJsonCallback() {

			@Override
			public void onError(Exception e) {
				hideProgress();
			}

			@Override
			public void onData(JsonElement elm) {
				// Each response replaces the list with a new one, so a null element leaves the
				// table with only its header row.
				records = new ArrayList<CheckInRecords>();
				if (elm != null){
					JsonArray array = elm.getAsJsonArray();
					if (array.size() > 0) {
						for (int i = 0; i < array.size(); i++) {
							JsonObject obj = array.get(i).getAsJsonObject();
							// The local named records holds one parsed entry, and the qualified
							// CheckInRecordsFragment.this.records is the list it is added to.
							CheckInRecords records = APIHttpClient.parseObject(obj, CheckInRecords.class);
							CheckInRecordsFragment.this.records.add(records);
						}
					}

				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Clearing first drops the previous month's rows, including the
								// old header, before the header is added again.
								tableLayout.removeAllViews();

								addRecordRow(getString(R.string.attendance_record_date), getString(R.string.attendance_go_to_school_time), getString(R.string.attendance_leave_school_time));

								for (CheckInRecords records : CheckInRecordsFragment.this.records) {
									addRecordRow(records.checkInDate, records.checkInTime, records.checkOutTime);
									hideProgress();
								}
							}
						});
					}
				});

				hideProgress();
			}

		});
	}

	public void updateMonthLabel() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, monthOffset);
		// The label always uses the short English month name, whatever the device locale; for
		// example, offset -2 in March gives Jan followed by the year, which is also kept in
		// monthYear.
		String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		monthYear = Integer.toString(calendar.get(Calendar.YEAR));
		monthText.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + monthYear);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateMonthLabel();

		// The progress indicator and the label are set up here; the spinner's selection fetches
		// the records through loadRecords, or this does when there is no user to select.
		showProgress();
		if (userIds.isEmpty()) {
			loadRecords();
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons move one month and then repeat the same order: label first so it matches
		// the new offset, then progress, then the fetch for that month.
		if (v.getId() == R.id.prevButton) {
			monthOffset--;
			updateMonthLabel();
			showProgress();
			loadRecords();
		} else if (v.getId() == R.id.nextButton) {
			monthOffset++;
			updateMonthLabel();
			showProgress();
			loadRecords();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_attendance, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.menu_attendance_record);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These views are bound here, before onActivityCreated calls updateMonthLabel, which
		// writes into monthText.
		tableLayout = view.findViewById(R.id.tableLayout);

		prevButton = view.findViewById(R.id.prevButton);
		prevButton.setOnClickListener(this);

		nextButton = view.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);

		monthText = view.findViewById(R.id.monthText);
	}
}
