/*
 * Shows a grid of attendance entries for one course schedule on one calendar date, lets the user
 * change single entries or all of them at once, and saves the list. newInstance packs the date and
 * schedule map into arguments. onActivityCreated resolves them into calendar, scheduleMap and
 * schedules, fills the title and starts loadAttendances, which parses the JSON response into
 * attendances and builds the grid adapter on the UI thread. Cell taps and the four
 * confirm-then-markAll buttons change flags in memory, then refresh the grid and the counts from
 * updateStats. Saving posts the list and reloads it whether the save succeeds or fails.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class CourseAttendanceFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Resolved in onActivityCreated; if either this or calendar is missing, nothing is loaded.
	 */
	public CourseScheduleMap scheduleMap;
	public SemesterCalendars calendar;
	public CourseSchedules schedules;

	public TextView titleView;
	public TextView statView;
	public TextView totalView;
	public GridView attendanceGrid;
	/**
	 * Null until the first non-empty response; replaced on each reload, together with a new grid
	 * adapter.
	 */
	public List<CourseAttendances> attendances;
	public AttendanceGridAdapter gridAdapter;

	public LinearLayout normalButton;
	public LinearLayout lateButton;
	public LinearLayout absentButton;
	public LinearLayout earlyLeaveButton;

	public static CourseAttendanceFragment newInstance(CourseScheduleMap map, SemesterCalendars calendar) {
		Bundle bundle = new Bundle();
		// Only the date string is stored; onActivityCreated looks the calendar up again with
		// findCalendar, while the map is passed serialized.
		bundle.putString("calendarDate", calendar.calendarDate);
		bundle.putSerializable("courseScheduleMap", map);

		CourseAttendanceFragment fragment = new CourseAttendanceFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Each entry counts once, under the first check it passes in the order normal, late, absent,
	 * early leave; entries passing none are left out, so the four counts can sum to less than the
	 * total.
	 */
	public void updateStats() {
		int normal = 0, late = 0, absent = 0, leave = 0;
		for (int i = 0; i < attendances.size(); i++) {
			CourseAttendances att = attendances.get(i);
			if (att.isNormal()) {
				normal += 1;
			} else if (att.isLate()) {
				late += 1;
			} else if (att.isAbsent()) {
				absent += 1;
			} else if (att.isEarlyLeave()) {
				leave += 1;
			}
		}

		statView.setText(String.format("%s: %d %s: %d %s: %d %s: %d", "優異", normal, "良好", late, "一般", absent, "缺席",
				leave));
	}

	/**
	 * Called at start and again after every save attempt.
	 */
	public void loadAttendances() {
		showProgress();
		AppManager.getCourseAttendances(scheduleMap, calendar, new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
				// On error only the progress indicator is hidden; the current list and grid stay
				// as they were.
				hideProgress();
			}

			@Override
			public void onData(JsonElement element) {
				if (null != element) {
					JsonArray dataSet = element.getAsJsonArray();
					// An empty array leaves the earlier attendances and grid on screen.
					if (dataSet.size() > 0) {
						attendances = new ArrayList<CourseAttendances>();
						for (int i = 0; i < dataSet.size(); i++) {
							JsonElement eachElement = dataSet.get(i);
							CourseAttendances each = APIHttpClient.parseObject(eachElement.getAsJsonObject(),
									CourseAttendances.class);
							attendances.add(each);
						}

						// Views are touched only inside runOnUiThread; the parsing above runs on
						// whichever thread delivers the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								totalView.setText(getString(R.string.attendance_total) + ": " + attendances.size()
										+ " " + getString(R.string.attendance_students));
								gridAdapter = new AttendanceGridAdapter(getActivity(),
										LayoutInflater.from(getActivity()), attendances);
								attendanceGrid.setAdapter(gridAdapter);
								updateStats();
							}
						});
					}
				}
				// Runs for null, empty and parsed responses alike, and can run before the posted
				// UI update.
				hideProgress();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		String calendarDate = getArguments().getString("calendarDate");
		calendar = SemesterCalendars.findCalendar(calendarDate);
		scheduleMap = (CourseScheduleMap) getArguments().getSerializable("courseScheduleMap");
		if (null != scheduleMap && null != calendar) {
			schedules = CourseSchedules.findSchedule(scheduleMap.courseScheduleID);

			setTitle(scheduleMap.getCourseGroup().courseGroupName);
			// Gives a title such as "date - period name - room name".
			titleView.setText(calendar.calendarDateDisplay() + " - " + schedules.getCoursePeriod().periodName + " - "
					+ scheduleMap.getCourseRooms().roomName);

			loadAttendances();
		}
	}

	public void markAll(int attendanceFlag) {
		// Stops taps from acting before the first successful load.
		if (null == attendances || null == gridAdapter) {
			return;
		}
		for (int i = 0; i < attendances.size(); i++) {
			CourseAttendances att = attendances.get(i);
			// Disabled entries keep their flag, here and in onItemClick.
			if (att.isDisabled()) {
				continue;
			}

			// The mark-all tasks pass flags 0, 1, 2 and 3.
			att.attendanceFlag = attendanceFlag;
		}

		gridAdapter.notifyDataSetChanged();
		updateStats();
	}

	@Override
	public void onClick(View v) {
		// Each button opens a confirm dialog carrying a Runnable task that calls markAll with a
		// fixed flag.
		if (v.getId() == R.id.normalButton) {
			UIHelpers.showConfirmDialog(getActivity(), "Mark all as 優異?", "It will mark all as 優異.",
					new MarkAllNormalTask(this));
		} else if (v.getId() == R.id.lateButton) {
			UIHelpers.showConfirmDialog(getActivity(), "Mark all as 良好?", "It will mark all as 良好.",
					new MarkAllLateTask(this));
		} else if (v.getId() == R.id.absentButton) {
			UIHelpers.showConfirmDialog(getActivity(), "Mark all as 一般?", "It will mark all as 一般.",
					new MarkAllAbsentTask(this));
		} else if (v.getId() == R.id.earlyLeaveButton) {
			UIHelpers.showConfirmDialog(getActivity(), "Mark all as 缺席?", "It will mark all as 缺席.",
					new MarkAllEarlyLeaveTask(this));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.attendance_grid, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_course_attendance, container, false);
		titleView = (TextView) v.findViewById(R.id.attendanceTitle);
		statView = (TextView) v.findViewById(R.id.attendanceStat);
		totalView = (TextView) v.findViewById(R.id.totalCount);
		attendanceGrid = (GridView) v.findViewById(R.id.attendanceGrid);
		attendanceGrid.setOnItemClickListener(this);

		normalButton = (LinearLayout) v.findViewById(R.id.normalButton);
		normalButton.setOnClickListener(this);
		lateButton = (LinearLayout) v.findViewById(R.id.lateButton);
		lateButton.setOnClickListener(this);
		absentButton = (LinearLayout) v.findViewById(R.id.absentButton);
		absentButton.setOnClickListener(this);
		earlyLeaveButton = (LinearLayout) v.findViewById(R.id.earlyLeaveButton);
		earlyLeaveButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Moves an enabled entry on by its current state: normal becomes 1, late 2, absent 3,
		// anything else 0.
		CourseAttendances att = attendances.get(position);
		if (!att.isDisabled()) {
			if (att.isNormal()) {
				att.attendanceFlag = 1;
			} else if (att.isLate()) {
				att.attendanceFlag = 2;
			} else if (att.isAbsent()) {
				att.attendanceFlag = 3;
			} else {
				att.attendanceFlag = 0;
			}
		}

		gridAdapter.notifyDataSetChanged();
		updateStats();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.save_attendance) {
			showProgress();
			// Sends the whole in-memory list, and both outcomes reload the grid from the server.
			AppManager.saveCourseAttendances(scheduleMap, calendar, attendances, new AppManager.CompletionCallback() {
				@Override
				public void onSuccess() {
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), "Saved", "The records are saved.", null);
					loadAttendances();
				}

				@Override
				public void onFailure() {
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), "Failed to Save",
							"The records cannot be saved, please try again.", null);
					loadAttendances();
				}
			});
			return true;
		}

		// Other menu items fall through to the default handling.
		return super.onOptionsItemSelected(menuItem);
	}
}
