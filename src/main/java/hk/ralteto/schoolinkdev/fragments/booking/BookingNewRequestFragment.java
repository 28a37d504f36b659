/*
 * Builds and drives the first page of a new booking request, a form whose rows and sections are
 * added and removed as the user picks a resource type, a resource, a time type and repeat options.
 * On attach it fetches the semester, then the timetable days, then the user's bookable resource
 * types, each request started from the previous one's success callback. Only after the last reply
 * does it build the form on the UI thread. Every value change is copied into formValues under the
 * row's tag, and rebuilt rows take their initial value from that map. Changes fan out through
 * onValueChanged to handlers that rebuild dependent rows, some after further network calls. The
 * action button validates the form, copies the values into a BookingRequestForm and pushes the
 * next screen with it.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import support.common.callback.notifier.CallbackNotifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookableResourceTypesResponseHandler;
import hk.ralteto.schoolinkdev.managers.BookingResourcesHandler;
import hk.ralteto.schoolinkdev.managers.BookingSemesterHandler;
import hk.ralteto.schoolinkdev.managers.BookingTimetableDaysHandler;
import hk.ralteto.schoolinkdev.managers.BookingPeriodsHandler;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPeriods;
import hk.ralteto.schoolinkdev.models.booking.BookingRecurringRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingResourceTypes;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.models.booking.BookingSemesters;
import hk.ralteto.schoolinkdev.models.booking.BookingTimetableDays;
import hk.ralteto.schoolinkdev.models.booking.NumberOption;
import hk.ralteto.schoolinkdev.models.booking.StringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.DateTime;

/**
 * The fragment is its own row-click, row-change and value-change listener through the FormManager.
 * It also passes itself as the multi-value listener through the cell config built below.
 */
public class BookingNewRequestFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener, OnFormRowChangeListener, MultiValueListener {
    /**
     * Rows that come and go are kept in fields so each rebuild can remove the previous instance
     * before adding a new one; a null field means the row is not in the form at the moment.
     */
    public RowDescriptor resourceRow;
    public RowDescriptor destinationRow;
    public RowDescriptor purposeRow;
    public RowDescriptor remarksRow;
    /**
     * Time rows and period rows are never shown together: removePeriodAndTimeRows clears all four
     * before either kind is added.
     */
    public RowDescriptor startTimeRow, endTimeRow;
    public RowDescriptor startPeriodRow, endPeriodRow, timeTypeRow;
    public RowDescriptor calendarDateRow;
    public RowDescriptor isRecurringRow, isConsecutiveRow;
    public SectionDescriptor generalSection;
    public SectionDescriptor recurringSection;
    public SectionDescriptor consecutiveSection;
    public SectionDescriptor recurringDaysSection;
    public SectionDescriptor dateTimeSection;
    /**
     * Recurrence rows live in recurringSection and exist only while the isRecurring switch is on.
     */
    public RowDescriptor repeatUntilRow;
    public RowDescriptor repeatEndDateRow;
    public RowDescriptor consecutiveDaysRow;
    /**
     * Non-null once the first fetch has run; onActivityCreated then skips the network chain. Its
     * endDate caps every date picker and its cycleDays list drives the cycle-day checkboxes and
     * their submission.
     */
    public BookingSemesters semester;
    /**
     * Lists are filled in place by callbacks. The pickers' data sources read these fields when
     * they load, so they show whatever the last reply put here.
     */
    public ArrayList<BookingResourceTypes> resourceTypes;
    public ArrayList<BookingResources> resources;
    public ArrayList<BookingTimetableDays> timetableDays;
    /**
     * Short day names serve as tag and title of each weekday checkbox and as the tokens joined
     * into weekDayTypes; with Mon and Wed checked the form gets "Mon,Wed".
     */
    public List<String> weekDays = Arrays.asList("Mon","Tue","Wed","Thu","Fri","Sat","Sun");
    @Override
    public void onFormRowClick(FormItemDescriptor itemDescriptor) {

    }

    /**
     * Extends the base cell config with date picker bounds from now to the semester end date and
     * time pickers in 5-minute steps. It reads semester.endDate, so it can only run after the
     * semester has loaded. resetCalendarDate and updateRepeatEndDateRow call it and then override
     * the minimum date.
     */
    @Override
    public HashMap<String, Object> buildCellConfig() {
        HashMap<String, Object> map = super.buildCellConfig();
        map.put("FORM_DATE_PICKER_MIN_DATE", new Date());
        // The semester end date is parsed with the yyyy-MM-dd pattern and becomes the latest date
        // any picker allows.
        map.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semester.endDate, "yyyy-MM-dd").toDate());
        map.put("FORM_TIME_PICKER_HOUR_INTERVAL", 1);
        map.put("FORM_TIME_PICKER_MINUTE_INTERVAL", 5);
        // Rows built with this config report to this fragment, which handles
        // onDeleteButtonClicked.
        map.put("FORM_MULTI_VALUE_LISTENER", this);
        return map;
    }

    /**
     * Builds the general and date sections, then binds them to listView through a new FormManager.
     * It runs only once semester and resourceTypes are in place, either directly or from the end
     * of the fetch chain.
     */
    @Override
    public void createDescriptor() {
        super.createDescriptor();
        // Set up SectionDescriptor
        generalSection = SectionDescriptor.newInstance("general", getString(R.string.booking_general_information));
        formDescriptor.addSection(generalSection);
        // The data source reads the resourceTypes field at load time, so the picker lists the
        // types fetched by the chain.
        RowDescriptor resourceTypeRow = RowDescriptor.newInstance("resourceTypeID", "selectorPickerDialog", getString(R.string.booking_resource_type), getFormValue("resourceTypeID"));
        resourceTypeRow.setDataSource(new DataSource<BookingResourceTypes>() {
            @Override
            public void loadData(DataSourceListener listener) {
                listener.onDataSourceLoaded(resourceTypes);
            }
        });
        resourceTypeRow.setRequired(true);
        generalSection.addRow(resourceTypeRow);

        purposeRow = RowDescriptor.newInstance("bookingPurpose", "textInline", getString(R.string.booking_purpose), getFormValue("bookingPurpose"));
        generalSection.addRow(purposeRow);

        remarksRow = RowDescriptor.newInstance("remarks", "textViewInline", getString(R.string.booking_remarks), getFormValue("remarks"));
        generalSection.addRow(remarksRow);

        dateTimeSection = SectionDescriptor.newInstance("datetime", getString(R.string.booking_date_settings));
        formDescriptor.addSection(dateTimeSection);

        // A stored calendar date is restored; otherwise the row starts on today.
        calendarDateRow = RowDescriptor.newInstance("calendarDate", "date", getString(R.string.booking_calendar_date), formValues.containsKey("calendarDate") ? getFormValue("calendarDate") : new Value<Date>(new Date()));
        calendarDateRow.setRequired(true);
        // Applies the date picker bounds before the row is added. Passing null bounds the range
        // from today to the semester end date, and sets today, so a restored date is set again.
        resetCalendarDate(null);
        if (formValues.containsKey("calendarDate"))
            calendarDateRow.setValue(getFormValue("calendarDate"));
        dateTimeSection.addRow(calendarDateRow);

        // Listeners are attached only after setup, so the rows built above are in place before any
        // change can reach onValueChanged.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity(), false);
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowChangeListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        // Replaying the type change rebuilds the resource, time, and repeat rows that depend on a
        // restored type.
        if (formValues.containsKey("resourceTypeID"))
            onResourceTypeChanged(resourceTypeRow, getFormValue("resourceTypeID"));// Load resources
    }

    /**
     * Asks the server for the bookable periods of the chosen date, narrowed by the stored type and
     * resource when present. On reply it builds start and end period pickers over the same list.
     * It is only called from updateTimeFields, after the old period and time rows have been
     * removed. An empty reply therefore leaves the form with no period rows and shows an error
     * dialog.
     */
    public void loadBookingPeriods() {
        showProgress(false);
        // The date row must hold a value; updateTimeFields returns early when it is null.
        Date date = (Date) calendarDateRow.getValue().getValue();
        DateTime mDate = new DateTime(date);
        // Joda formats the date in the device's default time zone, so the day sent is the local
        // calendar day.
        String strDate = mDate.toString("yyyy-MM-dd");
        FormBody.Builder body = new FormBody.Builder();
        body.add("calendarDate", strDate);
        if (formValues.containsKey("resourceTypeID"))
            body.add("resourceTypeID", Integer.toString(((BookingResourceTypes) getFormValue("resourceTypeID").getValue()).resourceTypeID));
        if (formValues.containsKey("resourceID"))
            body.add("resourceID", Integer.toString(((BookingResources) getFormValue("resourceID").getValue()).resourceID));

        AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                showRequestError(e);
            }

            @Override
            public void onData(JsonElement response) {
                hideProgress();
                final JsonArray periodArray = response.getAsJsonArray();
                // With no periods, no rows are added and only the dialog is shown.
                if (periodArray.size() == 0) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_period, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (periodArray.size() > 0) {
                                // One list backs both pickers, so start and end choose from the
                                // same periods.
                                final ArrayList<BookingPeriods> list = new ArrayList<>();
                                for (int i = 0; i < periodArray.size(); i++) {
                                    BookingPeriods period = APIHttpClient.parseObject(periodArray.get(i).getAsJsonObject(), BookingPeriods.class);
                                    list.add(period);
                                }
                                // Each date or time-type change starts its own request. A later
                                // reply replaces the rows an earlier reply already added instead
                                // of adding a second pair.
                                if (startPeriodRow != null)
                                    dateTimeSection.removeRow(startPeriodRow);
                                if (endPeriodRow != null)
                                    dateTimeSection.removeRow(endPeriodRow);
                                // The stored start period, if any, is preselected in the new row.
                                startPeriodRow = RowDescriptor.newInstance("startPeriodID", "selectorPickerDialog", getString(R.string.booking_start_period), getFormValue("startPeriodID"));
                                startPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                                    @Override
                                    public void loadData(DataSourceListener listener) {
                                        listener.onDataSourceLoaded(list);
                                    }
                                });
                                startPeriodRow.setRequired(true);
                                dateTimeSection.addRow(startPeriodRow);
                                endPeriodRow = RowDescriptor.newInstance("endPeriodID", "selectorPickerDialog", getString(R.string.booking_end_period), getFormValue("endPeriodID"));
                                endPeriodRow.setDataSource(new DataSource<BookingPeriods>() {
                                    @Override
                                    public void loadData(DataSourceListener listener) {
                                        listener.onDataSourceLoaded(list);
                                    }
                                });
                                endPeriodRow.setRequired(true);
                                dateTimeSection.addRow(endPeriodRow);
                            }
                        }
                    });
                }
            }
        };
        APIHttpClient.post("/api/getBookingPeriods", body.build(), new BookingPeriodsHandler(callback));
    }

    /**
     * Clears period and time rows first so switching from period mode never leaves both kinds. A
     * new row with no stored value starts at the current time.
     */
    public void addTimeRows() {
        removePeriodAndTimeRows();
        startTimeRow = RowDescriptor.newInstance("startTime", "time", getString(R.string.booking_start_time), formValues.containsKey("startTime") ? getFormValue("startTime") : new Value<>(new Date()));
        startTimeRow.setRequired(true);
        dateTimeSection.addRow(startTimeRow);
        endTimeRow = RowDescriptor.newInstance("endTime", "time", getString(R.string.booking_end_time), formValues.containsKey("endTime") ? getFormValue("endTime") : new Value<>(new Date()));
        endTimeRow.setRequired(true);
        dateTimeSection.addRow(endTimeRow);
    }

    /**
     * Nulling each field tells later checks the row is gone. Each removal reaches onRowRemoved,
     * which drops the row's formValues entry when hasValue accepts its tag.
     */
    public void removePeriodAndTimeRows() {
        if (startPeriodRow != null) {
            dateTimeSection.removeRow(startPeriodRow);
            startPeriodRow = null;
        }
        if (endPeriodRow != null) {
            dateTimeSection.removeRow(endPeriodRow);
            endPeriodRow = null;
        }
        if (startTimeRow != null) {
            dateTimeSection.removeRow(startTimeRow);
            startTimeRow = null;
        }
        if (endTimeRow != null) {
            dateTimeSection.removeRow(endTimeRow);
            endTimeRow = null;
        }
    }

    /**
     * Hides progress and shows the error on the UI thread. When the exception has no localized
     * message its toString is shown, which for a message-less exception is its class name.
     */
    private void showRequestError(Exception e) {
        hideProgress();
        final String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), message, null);
            }
        });
    }

    /**
     * Loads in a fixed order: semester, then timetable days, then resource types, then
     * createDescriptor. Each request starts inside the previous success callback, so an error at
     * any step shows a dialog and the form is never built. The semester must come first because
     * buildCellConfig reads its end date.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A semester left from an earlier pass means the data is already in place, so only the
        // form is rebuilt.
        if (semester != null) {
            createDescriptor();
        } else {
            showProgress(false);
            // The lists are created before any request so the callbacks below can fill them.
            resourceTypes = new ArrayList<>();
            resources = new ArrayList<>();
            timetableDays = new ArrayList<>();

            AppManager.GetJsonCallback semesterCallback = new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    showRequestError(e);
                }

                @Override
                public void onData(JsonElement response) {
                    semester = APIHttpClient.parseObject(response.getAsJsonObject(), BookingSemesters.class);

                    AppManager.GetJsonCallback timetableCallback = new AppManager.GetJsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            showRequestError(e);
                        }

                        @Override
                        public void onData(JsonElement response) {
                            // Cleared before refilling so a repeated load does not duplicate
                            // entries.
                            timetableDays.clear();
                            JsonArray array = response.getAsJsonArray();
                            for (int i = 0 ; i < array.size(); i++) {
                                BookingTimetableDays days = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingTimetableDays.class);
                                timetableDays.add(days);
                            }

                            // The user ID is sent both in the query string and as a form field.
                            int userID = AppUser.getDefaultUser().userID;

                            AppManager.GetJsonCallback resourceTypesCallback = new AppManager.GetJsonCallback() {
                                @Override
                                public void onError(Exception e) {
                                    showRequestError(e);
                                }

                                @Override
                                public void onData(JsonElement response) {
                                    // Refilled in place so the type picker's data source sees the
                                    // new entries.
                                    resourceTypes.clear();
                                    JsonArray array = response.getAsJsonArray();
                                    for (int i = 0; i < array.size(); i++) {
                                        BookingResourceTypes rt = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResourceTypes.class);
                                        resourceTypes.add(rt);
                                    }

                                    hideProgress();
                                    // createDescriptor touches views, so it is posted to the UI
                                    // thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            createDescriptor();
                                        }
                                    });
                                }
                            };
                            APIHttpClient.post(String.format("/api/getBookableResourceTypes?userID=%d", userID), new FormBody.Builder().add("userID", userID + "").build(), new BookableResourceTypesResponseHandler(resourceTypesCallback));
                        }
                    };
                    APIHttpClient.getJsonObject("/api/getBookingTimetableDays", new BookingTimetableDaysHandler(timetableCallback));
                }
            };
            APIHttpClient.getJsonObject("/api/getBookingSemester", new BookingSemesterHandler(semesterCallback));
        }
    }

    /**
     * Reuses the booking menu and retitles its action button; onOptionsItemSelected handles the
     * click.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.booking, menu);
        menu.findItem(R.id.actionButton).setTitle(R.string.booking_next);
    }

    /**
     * A row with no value is deleted at once. Otherwise successAction goes to a confirm dialog
     * whose message names the row's value, which is cast to String.
     */
    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable successAction) {
        if (rowDescriptor.getValue() == null)
            successAction.run();
        else
            UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), String.format(getString(R.string.confirm_delete_message_parameter), (String) rowDescriptor.getValue().getValue()), successAction);

    }

    /**
     * The action button validates, builds a BookingRequestForm from the form values and pushes
     * BookableResourcesFragment with it; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionButton) {
            boolean isValid = true;

            // validate form
            List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
            // Only the first validation error is reported. The purpose check comes first whatever
            // row failed, so an empty purpose wins even when, say, the resource picker is the
            // first error.
            if (errors.size() > 0) {
                FormItemDescriptor item2 = errors.get(0).getRowDescriptor();
                if (purposeRow.getValue() == null || ((String) purposeRow.getValue().getValue()).isEmpty()) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_purpose, null);
                } else if (item2.getTag().equals("destination") && destinationRow != null && (destinationRow.getValue() == null || ((String) destinationRow.getValue().getValue()).isEmpty())) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_destination, null);
                } else if (item2.getTag().equals("remarks") && remarksRow != null && (remarksRow.getValue() == null || ((String) remarksRow.getValue().getValue()).isEmpty())) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_remarks, null);
                } else if (item2.getTag().equals("recurringWeekDays")) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_weekdays, null);
                } else if (item2.getTag().equals("recurringCycleDays")) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_cycledays, null);
                } else {
                    // The general message is filled with the failing row's title.
                    UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_general), item2.getTitle()), null);
                }
                isValid = false;
            }

            if (isValid) {
                // getFormValues yields the unwrapped objects keyed by tag, as the casts below
                // show.
                Map<String, Object> values = formDescriptor.getFormValues();
                BookingResourceTypes resourceType = (BookingResourceTypes)values.get("resourceTypeID");
                BookingResources resource = (BookingResources)values.get("resourceID");
                BookingRequestForm form = new BookingRequestForm();
                form.bookingPurpose = (String)values.get("bookingPurpose");
                form.destination = (String)values.get("destination");
                form.remarks = (String)values.get("remarks");
                // Type and resource are required rows, so after validation both are set; the
                // resource can be the "any" entry with ID -1.
                form.resourceTypeID = resourceType.resourceTypeID;
                form.resourceID = resource.resourceID;
                form.calendarDate = (new DateTime(values.get("calendarDate"))).toString("yyyy-MM-dd");

                // The mapping matches updateTimeFields: "both" takes the user's pick, byPeriod
                // becomes 1 and byTime becomes 2.
                if (resourceType.scheduleType.equals("both")) {
                    NumberOption timeType = (NumberOption)values.get("timeType");
                    form.timeType = timeType.value;
                } else if (resourceType.scheduleType.equals("byPeriod")) {
                    form.timeType = 1;
                } else if (resourceType.scheduleType.equals("byTime")) {
                    form.timeType = 2;
                }

                // Times are always formatted, even in period mode. Joda treats a null instant as
                // now, so a missing time row yields the current time, and seconds are zeroed, e.g.
                // 14:35 becomes "14:35:00".
                DateTime startTime = new DateTime(values.get("startTime"));
                DateTime endTime = new DateTime(values.get("endTime"));
                form.startTime = startTime.toString("HH:mm:00");
                form.endTime = endTime.toString("HH:mm:00");
                BookingPeriods startPeriod = (BookingPeriods)values.get("startPeriodID");
                BookingPeriods endPeriod = (BookingPeriods)values.get("endPeriodID");
                // Start and end period rows are required and added together, so an end period is
                // present whenever a start period is.
                if (startPeriod != null) {
                    form.startPeriodID = startPeriod.periodID;
                    form.endPeriodID = endPeriod.periodID;
                }
                // Both flags default to false and are set only for the matching repeat modes
                // below.
                form.isRecurring = false;
                form.isConsecutive = false;

                if (resourceType.repeatMode.equals("recurring") || resourceType.repeatMode.equals("cycleDay")) {
                    form.isRecurring = (Boolean)values.get("isRecurring");
                    if (form.isRecurring) {

                        try {
                            ArrayList<String> selectedWeekDays = new ArrayList<>();
                            if (resourceType.repeatMode.equals("recurring")) {
                                for (int i = 0; i < weekDays.size(); i++) {
                                    String weekDay = weekDays.get(i);
                                    // Only days whose checkbox value is stored and true are kept;
                                    // with Mon true, Tue false and Wed true the result is
                                    // "Mon,Wed".
                                    if (hasValue(weekDay) && (Boolean) getFormValue(weekDay).getValue()) {
                                        selectedWeekDays.add(weekDay);
                                    }
                                }
                                form.weekDayTypes = TextUtils.join(",", selectedWeekDays);
                            } else if (resourceType.repeatMode.equals("cycleDay")) {
                                ArrayList cycleDays = new ArrayList<>();
                                // Cycle days are joined by their keys, which are also the checkbox
                                // tags from updateRecurringRows.
                                for (int i = 0; i < semester.cycleDays.size(); i++) {
                                    BookingSemesters.BookingCycleDay cd = semester.cycleDays.get(i);
                                    if (hasValue(cd.cycleDayKey) && (Boolean) getFormValue(cd.cycleDayKey).getValue()) {
                                        cycleDays.add(cd.cycleDayKey);
                                    }
                                }
                                form.cycleDays = TextUtils.join(",", cycleDays);
                            }

                        } catch (Exception e) {
                            // Any exception while collecting days leaves weekDayTypes empty.
                            form.weekDayTypes = "";
                            e.printStackTrace();
                        }

                        // repeatUntil is a required row whenever recurrence is on.
                        StringOption repeatUntil = (StringOption) values.get("repeatUntil");
                        form.repeatUntil = repeatUntil.value;
                        // The end date row exists only for "specificDate". Otherwise the value is
                        // null, which Joda reads as now, so today's date is sent.
                        form.repeatEndDate = (new DateTime(values.get("repeatEndDate"))).toString("yyyy-MM-dd");
                    }
                } else if (resourceType.repeatMode.equals("consecutive") && resource.maxBookingDays > 1) {
                    form.isConsecutive = (Boolean)values.get("isConsecutive");
                    if (form.isConsecutive)
                        form.consecutiveDays = ((NumberOption)values.get("consecutiveDays")).value;
                }

                // The form goes to the next fragment as a Serializable under the key "form".
                Bundle bundle = new Bundle();
                bundle.putSerializable("form", form);

                BookableResourcesFragment availableResourceFragment = new BookableResourcesFragment();
                availableResourceFragment.setArguments(bundle);
                pushFragment(availableResourceFragment);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The menu is shown only while this fragment is resumed, so its action button does not
        // linger on other screens.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(R.string.booking_menu_new_request);
        setHasOptionsMenu(true);
    }

    /**
     * Only rows added to the weekday section scroll the list; cycle-day rows use a different
     * section tag and do not.
     */
    @Override
    public void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        if (sectionDescriptor.getTag().equals("recurringWeekDays")) {
            // Scroll so the newly added rows come into view
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
                }
            });
        }
    }

    /**
     * Toggling the repeat switch scrolls toward the end where the recurrence rows appear or
     * disappear.
     */
    @Override
    public void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        if (rowDescriptor.getTag().equals("isRecurring")) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
                }
            });
        }
    }

    /**
     * When hasValue holds for the tag, the removed row's value is dropped from formValues. A row
     * created later under the same tag then starts from its default instead of the old value.
     */
    @Override
    public void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
        if (hasValue(rowDescriptor.getTag()))
            formValues.remove(rowDescriptor.getTag());
    }

    /**
     * The new value is stored before dispatching, so handlers that read formValues, such as
     * updateTimeFields or updateConsecutiveDaysRow, already see it.
     */
    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        String tag = rowDescriptor.getTag();
        // Removing the key makes the containsKey checks elsewhere treat a cleared row as unset.
        if (newValue == null)
            formValues.remove(tag);
        else
            formValues.put(tag, newValue);

        if (tag.equals("resourceTypeID")) {
            onResourceTypeChanged(rowDescriptor, newValue);
        } else if (tag.equals("resourceID")) {
            onResourceChanged(rowDescriptor, newValue);
        } else if (tag.equals("calendarDate")) {
            updateTimeFields();
        } else if (tag.equals("timeType")) {
            updateTimeFields();
        } else if (tag.equals("isRecurring")) {
            updateRecurringRows(newValue);
        } else if (tag.equals("isConsecutive")) {
            updateConsecutiveDaysRow(newValue);
        } else if (tag.equals("repeatUntil")) {
            updateRepeatEndDateRow(newValue);
        }
    }

    /**
     * Sets the date row to the first allowed day and rebuilds its picker bounds: the resource's
     * first bookable date when one is given, otherwise today, up to the semester end. Called from
     * onResourceChanged, it moves the date forward to the first day that resource can be booked.
     * Any date chosen earlier is replaced.
     */
    public void resetCalendarDate(BookingResources resource) {
        Date beginDate = resource != null ? resource.getFirstBookableDate() : new Date();
        calendarDateRow.setValue(new Value<>(beginDate));
        HashMap<String, Object> map = buildCellConfig();
        map.put("FORM_DATE_PICKER_MIN_DATE", beginDate);
        Date endDate = DateTimeHelper.getFormattedDateTime(semester.endDate, "yyyy-MM-dd").toDate();
        map.put("FORM_DATE_PICKER_MAX_DATE", endDate);
        calendarDateRow.setCellConfig(map);
    }

    /**
     * Always removes the old day-count row, then adds a new one only when the switch is on and a
     * resource is stored.
     */
    public void updateConsecutiveDaysRow(Value<?> newValue) {
        if (consecutiveDaysRow != null) {
            consecutiveSection.removeRow(consecutiveDaysRow);
            consecutiveDaysRow = null;
        }
        if ((Boolean)newValue.getValue() && formValues.containsKey("resourceID")) {
            consecutiveDaysRow = RowDescriptor.newInstance("consecutiveDays", "selectorPickerDialog", getString(R.string.booking_consecutive_days), getFormValue("consecutiveDays"));
            consecutiveDaysRow.setDataSource(new DataSource<NumberOption>() {
                @Override
                public void loadData(DataSourceListener listener) {
                    // The resource is read when the picker loads, so the choices follow the
                    // current resource; with maxBookingDays 3 they are "1 Day", "2 Days" and "3
                    // Days".
                    BookingResources resource = (BookingResources)getFormValue("resourceID").getValue();
                    ArrayList<NumberOption> list = new ArrayList<>();
                    for (int i = 1; i <= resource.maxBookingDays; i++)
                        list.add(new NumberOption(String.format(i == 1 ? "%d Day" : "%d Days", i), i));
                    listener.onDataSourceLoaded(list);
                }
            });
            consecutiveDaysRow.setRequired(true);
            consecutiveSection.addRow(consecutiveDaysRow);
        }
    }

    /**
     * Tears down the day checkboxes and the repeat-until and end-date rows, then rebuilds them for
     * the type's repeat mode when the switch is on. The switch row itself stays.
     */
    public void updateRecurringRows(Value<?> newValue) {
        if (recurringDaysSection != null) {
            formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }
        if (repeatUntilRow != null) {
            recurringSection.removeRow(repeatUntilRow);
            repeatUntilRow = null;
        }
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        // With the switch off only the switch remains.
        if ((Boolean)newValue.getValue()) {
            repeatUntilRow = RowDescriptor.newInstance("repeatUntil", "selectorPickerDialog", getString(R.string.booking_repeat_until), getFormValue("repeatUntil"));
            repeatUntilRow.setDataSource(new DataSource<StringOption>() {
                @Override
                public void loadData(DataSourceListener listener) {
                    listener.onDataSourceLoaded(BookingRecurringRequests.untilTypes(getActivity()));
                }
            });
            repeatUntilRow.setRequired(true);
            recurringSection.addRow(repeatUntilRow);

            // A resource type is always stored here, since the repeat switch only exists after
            // onResourceTypeChanged has run.
            BookingResourceTypes rtype = (BookingResourceTypes)getFormValue("resourceTypeID").getValue();
            if (rtype.repeatMode.equals("recurring")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringWeekDays", getString(R.string.booking_recurring_weekdays));
                formDescriptor.addSection(recurringDaysSection);

                for (int i = 0; i < weekDays.size(); i++) {
                    final String wd = weekDays.get(i);
                    // Checkboxes start unchecked unless a stored value exists.
                    RowDescriptor row = RowDescriptor.newInstance(wd, "booleanCheck", wd, hasValue(wd) ? getFormValue(wd) : new Value<Object>(false));
                    recurringDaysSection.addRow(row);
                }

            } else if (rtype.repeatMode.equals("cycleDay")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringCycleDays", getString(R.string.booking_recurring_cycledays));
                formDescriptor.addSection(recurringDaysSection);

                for (int i = 0 ; i < semester.cycleDays.size(); i++) {
                    final BookingSemesters.BookingCycleDay cd = semester.cycleDays.get(i);
                    Value<?> value = hasValue(cd.cycleDayKey) ? getFormValue(cd.cycleDayKey) : new Value<>(false);
                    // Cycle-day rows are tagged by key and titled by name; submission reads them
                    // back by key.
                    RowDescriptor row = RowDescriptor.newInstance(cd.cycleDayKey, "booleanCheck", cd.cycleDayName, value);
                    recurringDaysSection.addRow(row);
                }
            }
            // A stored repeat-until choice brings back its end-date row.
            if (formValues.containsKey("repeatUntil"))
                updateRepeatEndDateRow(getFormValue("repeatUntil"));
        }
    }

    /**
     * Removes any end-date row, then adds one only for the "specificDate" choice. Its minimum and
     * default date are the stored resource's first bookable date, or now when no resource is
     * stored.
     */
    public void updateRepeatEndDateRow(Value<?> newValue) {
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }
        StringOption so = (StringOption)newValue.getValue();
        if (so.value.equals("specificDate")) {
            HashMap<String, Object> map = buildCellConfig();
            Date beginDate = new Date();
            if (formValues.containsKey("resourceID")) {
                beginDate = ((BookingResources)getFormValue("resourceID").getValue()).getFirstBookableDate();
                map.put("FORM_DATE_PICKER_MIN_DATE", beginDate);
            }
            repeatEndDateRow = RowDescriptor.newInstance("repeatEndDate", "date", getString(R.string.booking_end_date), formValues.containsKey("repeatEndDate") ? getFormValue("repeatEndDate") : new Value<Date>(beginDate));
            recurringSection.addRow(repeatEndDateRow);
            repeatEndDateRow.setCellConfig(map);
        }
    }

    /**
     * Rebuilds what depends on the chosen resource: the general footer, the calendar date and its
     * bounds, and the consecutive-days section.
     */
    public void onResourceChanged(RowDescriptor rowDescriptor, Value<?> newValue) {
        BookingResources res = (BookingResources)newValue.getValue();
        BookingResourceTypes rt = (BookingResourceTypes)getFormValue("resourceTypeID").getValue();
        // With both remarks present the footer is the type's remarks, a blank line, then the
        // resource's remarks.
        if (res.remarks != null) {
            if (rt.remarks != null)
                generalSection.setFooterTitle(rt.remarks + "\n\n" + res.remarks);
            else
                generalSection.setFooterTitle(res.remarks);
        } else {
            // Without resource remarks the footer shows the type's remarks, which may be null.
            generalSection.setFooterTitle(rt.remarks);
        }
        resetCalendarDate(res);
        // The consecutive section is rebuilt from scratch on each resource change.
        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }
        if (rt.repeatMode.equals("consecutive")) {
            if (res.maxBookingDays > 1) {
                consecutiveSection = SectionDescriptor.newInstance("consecutiveSetting", getString(R.string.booking_consecutive_settings));
                formDescriptor.addSection(consecutiveSection);
                isConsecutiveRow = RowDescriptor.newInstance("isConsecutive", "booleanSwitch", getString(R.string.booking_is_consecutive), formValues.containsKey("isConsecutive") ? getFormValue("isConsecutive") : new Value<Object>(false));
                consecutiveSection.addRow(isConsecutiveRow);
            }
            // The day-count row follows the restored switch when the new resource allows more
            // than one day.
            if (consecutiveSection != null && formValues.containsKey("isConsecutive"))
                updateConsecutiveDaysRow(getFormValue("isConsecutive"));
        }
    }

    /**
     * Resets the form for a new resource type. It drops the resource and destination rows, sets
     * the footer and whether remarks are required, and requests the type's unrestricted resources
     * sorted by name. While that request runs, it rebuilds the time-type row, calendar date, time
     * rows and repeat sections at once. The reply later inserts the resource picker and, for types
     * with a destination, the destination row.
     */
    public void onResourceTypeChanged(RowDescriptor rowDescriptor, Value<?> newValue) {
        final BookingResourceTypes resourceType = (BookingResourceTypes)newValue.getValue();
        if (resourceRow != null) {
            generalSection.removeRow(resourceRow);
            resourceRow = null;
        }
        if (destinationRow != null) {
            generalSection.removeRow(destinationRow);
            destinationRow = null;
        }

        generalSection.setFooterTitle(resourceType.remarks);
        // Remarks become required only when the type's remarksField is 1.
        remarksRow.setRequired(resourceType.remarksField == 1);

        showProgress(false);

        int resourceTypeID = resourceType.resourceTypeID;
        final RowDescriptor row = rowDescriptor;
        // For type 4 this yields a filter matching resourceTypeID 4 and restricted "0".
        String filter = "[{\"property\":\"resourceTypeID\",\"value\":" + resourceTypeID + ",\"operator\": \"=\"}," +
                "{\"property\":\"restricted\",\"value\":\"0\",\"operator\": \"=\"}]";
        String sortFields = "[{\"property\":\"resourceName\", \"direction\": \"ASC\"}]";
        AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                showRequestError(e);
            }

            @Override
            public void onData(JsonElement response) {
                resources.clear();
                // A placeholder with ID -1 heads the list so the user can book any resource of the
                // type.
                BookingResources any = new BookingResources();
                any.resourceID = -1;
                any.resourceName = String.format(getString(R.string.booking_any), resourceType.getName());
                resources.add(any);
                JsonArray array = response.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    BookingResources br = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResources.class);
                    resources.add(br);
                }
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resourceRow = RowDescriptor.newInstance("resourceID", "selectorPickerDialog", getString(R.string.booking_resource), getFormValue("resourceID"));
                        resourceRow.setRequired(true);
                        // Index 1 puts the resource picker right after the type picker;
                        // destination goes at index 2 after it.
                        generalSection.addRow(resourceRow, 1);
                        resourceRow.setDataSource(new DataSource<BookingResources>() {
                            @Override
                            public void loadData(DataSourceListener listener) {
                                listener.onDataSourceLoaded(resources);
                            }
                        });
                        if (resourceType.hasDestinationField()) {
                            destinationRow = RowDescriptor.newInstance("destination", "textInline", getString(R.string.booking_destination), getFormValue("destination"));
                            generalSection.addRow(destinationRow, 2);
                        }
                        // A stored resource is replayed so its footer, date and consecutive rows
                        // are rebuilt for the new list.
                        if (formValues.containsKey("resourceID"))
                            onResourceChanged(row, getFormValue("resourceID"));
                    }
                });
            }
        };

        // The request is sent before the rebuild below, which runs without waiting for the reply.
        RestClient.getRestJsonObject(CallbackNotifier.concat("/rest/bookingResources?filter=" + filter, "&sort=" + sortFields), new BookingResourcesHandler(callback));
        if (timeTypeRow != null) {
            dateTimeSection.removeRow(timeTypeRow);
            timeTypeRow = null;
        }
        if (resourceType.scheduleType.equals("both")) {
            timeTypeRow = RowDescriptor.newInstance("timeType", "selectorPickerDialog", getString(R.string.booking_time_type), getFormValue("timeType"));
            timeTypeRow.setDataSource(new DataSource<NumberOption>() {
                @Override
                public void loadData(DataSourceListener listener) {
                    listener.onDataSourceLoaded(BookingRequests.timeTypes(getActivity()));
                }
            });
            timeTypeRow.setRequired(true);
            dateTimeSection.addRow(timeTypeRow);
        }
        // The date goes back to today with resource-free bounds; a resource-specific date follows
        // when onResourceChanged runs.
        resetCalendarDate(null);
        // For a "both" type with no time type picked yet, this returns after clearing rows and
        // adds nothing.
        updateTimeFields();

        // Repeat and consecutive sections from the previous type are always dropped.
        if (recurringSection != null) {
            formDescriptor.removeSection(recurringSection);
            recurringSection = null;
        }

        if (recurringDaysSection != null) {
            formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }

        if (consecutiveSection != null) {
            formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }

        // Only these two repeat modes get a repeat switch; consecutive settings come from
        // onResourceChanged.
        if (resourceType.repeatMode.equals("recurring") || resourceType.repeatMode.equals("cycleDay")) {
            recurringSection = SectionDescriptor.newInstance("recurringSetting", getString(R.string.booking_recurring_settings));
            formDescriptor.addSection(recurringSection);
            // The switch starts off unless a stored value exists.
            isRecurringRow = RowDescriptor.newInstance("isRecurring", "booleanSwitch", getString(R.string.booking_is_recurring), formValues.containsKey("isRecurring") ? getFormValue("isRecurring") : new Value<Object>(false));
            recurringSection.addRow(isRecurringRow);
            if (formValues.containsKey("isRecurring"))
                updateRecurringRows(getFormValue("isRecurring"));
        }
    }

    /**
     * Clears period and time rows, then adds the kind the stored type's schedule needs. Nothing is
     * added when no type is stored, the date is empty, or a "both" type has no time type yet.
     */
    public void updateTimeFields() {
        removePeriodAndTimeRows();
        if (formValues.containsKey("resourceTypeID")) {
            BookingResourceTypes resourceType = (BookingResourceTypes) getFormValue("resourceTypeID").getValue();
            Date calendarDate = (Date) calendarDateRow.getValue().getValue();
            if (calendarDate == null) return;

            if (resourceType.scheduleType.equals("both")) {
                // timeTypeRow exists for "both" types because onResourceTypeChanged creates it
                // before calling this.
                if (timeTypeRow.getValue() == null)
                    return;
                // 1 = by period, 2 = by time
                int value = ((NumberOption) timeTypeRow.getValue().getValue()).value;
                // Any other number adds no rows.
                if (value == 1) {
                    loadBookingPeriods();
                } else if (value == 2) {
                    addTimeRows();
                }
            } else if (resourceType.scheduleType.equals("byTime")) {
                addTimeRows();
            } else if (resourceType.scheduleType.equals("byPeriod")) {
                loadBookingPeriods();
            }
        }
    }
}
