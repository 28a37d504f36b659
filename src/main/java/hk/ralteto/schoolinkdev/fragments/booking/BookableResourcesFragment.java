/*
 * Shows one row per date of a booking request, lets the user pick a resource for each bookable
 * date, and submits the choices. onActivityCreated posts the request form as JSON to
 * getBookableResources, parses the reply into bookableDates, and then builds the form on the UI
 * thread in createDescriptor. createDescriptor decides for each date whether its row can be
 * selected and whether the confirm menu appears. The confirm action validates the rows, asks the
 * user to confirm, and posts the form, the user ID and the resource ID chosen for each date to
 * saveBookingRequests.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookableResourcesHandler;
import hk.ralteto.schoolinkdev.managers.SaveBookingRequestsHandler;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookableDates;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;

public class BookableResourcesFragment extends BaseFormFragment implements MultiValueListener {

    /**
     * Filled from the getBookableResources reply and read by createDescriptor, where each entry
     * becomes one row whose tag is its calendarDate.
     */
    public List<BookableDates> bookableDates;
    public BookingRequestForm bookingRequestForm;
    public SectionDescriptor selectedDatesSection;
    /**
     * Set by createDescriptor and read by onResume, so after a pause the confirm menu comes back
     * only when at least one date could be booked.
     */
    private boolean confirmMenuEnabled = false;

    /**
     * Registers this fragment under FORM_MULTI_VALUE_LISTENER and sets black labels, with white
     * for disabled rows. createDescriptor calls it once per row and then overrides
     * BACKGROUND_COLOR for that row.
     */
    @Override
    public HashMap<String, Object> buildCellConfig () {
        HashMap<String, Object> cellConfig = super.buildCellConfig();
        cellConfig.put("FORM_MULTI_VALUE_LISTENER", this);

        cellConfig.put("FORM_COLOR_LABEL", Color.BLACK);
        cellConfig.put("FORM_COLOR_LABEL_DISABLED", Color.WHITE);

        return cellConfig;
    }

    @Override
    public void createDescriptor() {
        super.createDescriptor();

        // Adding values is turned off, so the section's rows come only from the bookableDates loop
        // below.
        selectedDatesSection = SectionDescriptor.newInstance("selectedDates", getString(R.string.booking_selected_dates));
        selectedDatesSection.setMultivalueSection(true);
        selectedDatesSection.setCanAddValue(false);
        formDescriptor.addSection(selectedDatesSection);

        // allAvailabe turns false as soon as any date was booked before. allAllUnavailable stays
        // true unless some date not booked before has at least one resource. For example, a booked
        // date plus a free date with two resources sets both to false, so the warning dialog shows
        // and the confirm menu is enabled.
        boolean allAvailabe = true;
        boolean allAllUnavailable = true;

        for (int i = 0; i < bookableDates.size(); i++) {
            BookableDates dates = bookableDates.get(i);
            if (dates.bookedBefore) {
                allAvailabe = false;
            } else if (dates.availableResources.size() > 0) {
                allAllUnavailable = false;
            }
        }

        for (int i = 0; i < bookableDates.size(); i++) {
            final BookableDates dates = bookableDates.get(i);

            // The tag and the first title are both calendarDate. The tag later becomes the key in
            // the saved JSON and the name shown in the validation and delete dialogs.
            RowDescriptor row = RowDescriptor.newInstance(dates.calendarDate, "selectorPickerDialog", dates.calendarDate);
            // The picker's choices are this date's availableResources list, read through the
            // captured final local dates.
            row.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener listener) {
                    listener.onDataSourceLoaded(dates.availableResources);
                }
            });

            HashMap<String, Object> config = buildCellConfig();
            config.put("BACKGROUND_COLOR", Color.WHITE);

            // A date with no resources is disabled and not required, which also keeps it out of
            // the save loop. Its title says booked, with the person, or not bookable, over a
            // translucent red background.
            if (dates.availableResources.size() == 0) {
                row.setRequired(false);
                row.setDisabled(true);

                if (dates.bookedBefore) {
                    row.setTitle(String.format("%s (%s) \n%s", dates.calendarDateDisplay(), dates.bookedPerson, getString(R.string.booking_booked)));
                } else {
                    row.setTitle(String.format("%s\n%s", dates.calendarDateDisplay(), getString(R.string.booking_not_bookable)));
                }

                config.put("BACKGROUND_COLOR", 0x99FF0000);
            } else {
                row.setRequired(true);

                // With resourceID -1 the title asks the user to choose. Otherwise it shows the
                // date as available, or as booked before by bookedPerson with a yellow tint.
                if (bookingRequestForm.resourceID != -1) {
                    if (!dates.bookedBefore) {
                        row.setTitle(String.format("%s\n%s", dates.calendarDateDisplay(), getString(R.string.booking_available)));
                    } else {
                        row.setTitle(String.format("%s (%s) \n%s", dates.calendarDateDisplay(), dates.bookedPerson, getString(R.string.booking_booked)));
                        config.put("BACKGROUND_COLOR", 0x99F7DD89);
                    }
                } else {
                    row.setTitle(String.format("%s\n%s", dates.calendarDateDisplay(), getString(R.string.booking_press_to_select)));
                }

                // The first resource is preselected, so every enabled row starts with a value that
                // the save loop can cast to BookingResources.
                row.setValue(new Value(dates.availableResources.get(0)));
            }

            selectedDatesSection.addRow(row, config);
        }

        // A new FormManager is created on each call and binds the finished descriptor to listView.
        formManager = new FormManager();
        formManager.setup(this.formDescriptor, this.listView, getActivity());

        if (!allAvailabe) {
            UIHelpers.showMessageDialog(getActivity(), R.string.booking_not_all_avail_title, R.string.booking_not_all_avail_message, null);
        }

        // The menu is offered only when some date not booked before has a resource; onResume reads
        // the same flag.
        confirmMenuEnabled = !allAllUnavailable;
        this.setHasOptionsMenu(confirmMenuEnabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments supply the form first. Saved state, when present, overrides it, and
        // onSaveInstanceState writes the form under the same key.
        if (getArguments().containsKey("form")) {
            bookingRequestForm = (BookingRequestForm)getArguments().getSerializable("form");
        }

        if (savedInstanceState != null) {
            bookingRequestForm = (BookingRequestForm)savedInstanceState.getSerializable("form");
        }

        // Without a form nothing is fetched and createDescriptor never runs, so neither rows nor
        // the confirm menu appear.
        if (bookingRequestForm != null) {
            showProgress(false);
            bookableDates = new ArrayList<BookableDates>();

            String json = bookingRequestForm.toJson();

            AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    hideProgress();
                }

                @Override
                public void onData(JsonElement elm) {
                    hideProgress();
                    // Clearing before parsing keeps a single set of dates per reply.
                    // createDescriptor is then posted to the UI thread because it builds the list
                    // views from these dates.
                    bookableDates.clear();

                    JsonArray array = elm.getAsJsonArray();
                    for (int i = 0; i < array.size() ; i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        BookableDates dates = APIHttpClient.parseObject(obj, BookableDates.class);

                        bookableDates.add(dates);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDescriptor();
                        }
                    });
                }
            };

            // The whole request form is sent as JSON in one data field, and the callback above is
            // handed to BookableResourcesHandler.
            APIHttpClient.post("/api/getBookableResources", new FormBody.Builder()
                    .add("data", json)
                    .build(), new BookableResourcesHandler(callback));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.booking, menu);
        MenuItem item = menu.findItem(R.id.actionButton);
        item.setTitle(R.string.booking_confirm);
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, final Runnable todo) {
        if (rowDescriptor.getValue() == null) {
            todo.run();
        } else {
            UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), String.format(getString(R.string.confirm_delete_message_parameter), rowDescriptor.getTag()), todo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionButton) {
            boolean valid = true;

            // Only the first validation error is shown, naming its row's tag, and the save is
            // skipped.
            List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
            if (errors.size() > 0) {
                valid = false;
                FormItemDescriptor row = errors.get(0).getRowDescriptor();

                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_select_resource), row.getTag()), null);
            }

            if (valid) {
                UIHelpers.showConfirmDialog(getActivity(), R.string.booking_confirm, R.string.booking_confirm_message, new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        JsonObject obj = new JsonObject();

                        // Only enabled rows are sent, each keyed by its date tag; a row whose
                        // chosen resource has ID 5 adds its tag mapped to {"resourceID":5}.
                        List<RowDescriptor> rows = selectedDatesSection.getRows();
                        for (RowDescriptor row : rows) {
                            if (!row.getDisabled()) {
                                BookingResources resource = (BookingResources) row.getValue().getValue();

                                JsonObject ro = new JsonObject();
                                ro.addProperty("resourceID", resource.resourceID);
                                obj.add(row.getTag(), ro);
                            }
                        }

                        String json = bookingRequestForm.toJson();
                        String data = obj.toString();

                        AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
                            @Override
                            public void onError(Exception e) {
                                hideProgress();
                                UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                            }

                            @Override
                            public void onData(JsonElement elm) {
                                hideProgress();

                                if (elm != null) {
                                    JsonObject obj = elm.getAsJsonObject();
                                    // A null element or success false shows the failure dialog. On
                                    // success, resultCode 0 shows the booked message and any other
                                    // code shows the pending message, and both then switch to
                                    // BookingMainFragment.
                                    boolean success = obj.get("success").getAsBoolean();

                                    if (success) {
                                        JsonObject data = obj.get("data").getAsJsonObject();
                                        int resultCode = data.get("resultCode").getAsInt();

                                        if (resultCode == 0) {
                                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_success_message, new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchFragment(new BookingMainFragment());
                                                }
                                            });
                                        } else {
                                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_pending_message, new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchFragment(new BookingMainFragment());
                                                }
                                            });
                                        }
                                    } else {
                                        UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                                    }
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                                }
                            }
                        };

                        AppUser user = AppUser.getDefaultUser();
                        APIHttpClient.post("/api/saveBookingRequests", new FormBody.Builder()
                                .add("userID", Integer.toString(user.userID))
                                .add("form", json)
                                .add("data", data)
                                .build(), new SaveBookingRequestsHandler(callback));
                    }
                });
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The confirm menu is removed while paused, and onResume turns it on again when
        // createDescriptor enabled it.
        this.setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.booking_confirm_booking);

        if (confirmMenuEnabled) {
            this.setHasOptionsMenu(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The form is stored under the key that onActivityCreated reads, so a recreated fragment
        // fetches the same dates again.
        outState.putSerializable("form", bookingRequestForm);
    }
}
