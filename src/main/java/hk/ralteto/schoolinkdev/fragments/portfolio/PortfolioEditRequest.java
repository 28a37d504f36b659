/*
 * Shows an existing portfolio activity as a form that can be edited, saved or deleted, with every
 * row disabled when isEditable is false. onCreate reads the arguments; onActivityCreated builds
 * the year options and requests sections; onSectionsLoaded fetches categories and then this
 * activity's category map, after which ActivityCategoryMapCallback requests roles.
 * createDescriptor reads categories, categoryRecords, roles, sections and the year option lists,
 * so it must run only after all of them are loaded. Saving validates the form snapshot and posts a
 * multipart body; deleting goes through a confirm dialog.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.base.PortfolioSectionsCallback;
import hk.ralteto.schoolinkdev.base.NoAttachmentDialogAction;
import hk.ralteto.schoolinkdev.base.InvalidYearRangeDialogAction;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class PortfolioEditRequest extends BasePortfolioFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener {
    /**
     * Reset to true on each save tap; the first failed check clears it, which skips the category
     * check and the update request.
     */
    public boolean formValid = true;
    /**
     * Scratch flag for the category loop in createDescriptor, reset for each category and set once
     * a matching record is found.
     */
    public boolean categoryFound = false;

    /**
     * Taken from the "activityID" argument; it is written into the category-map filter, prefixed
     * with "/" for deletion, and sent as the "activityID" part on save.
     */
    public String activityId;
    /**
     * Category links of this activity, recreated empty in onSectionsLoaded and filled by
     * ActivityCategoryMapCallback; createDescriptor checks each category whose ID appears here.
     */
    public List<PortfolioCategoryRecord> categoryRecords;

    /**
     * Argument strings read in onCreate; startYear, endYear and sectionId must parse as integers,
     * because createDescriptor, onActivityCreated, isEditable and needsApproval call
     * Integer.parseInt on them.
     */
    public String activityName, activityNameChi, activityDescriptionChi, prizeNameEng, prizeNameChi, location, startYear, endYear, organization,endDateString, sectionId;
    public ArrayList<String> attachmentUrls;
    /**
     * Only mainSectionId starts at -1; the others start at 0. onCreate sets roleId and
     * approvalTeacherId to -1 when their arguments are missing, and createDescriptor sets
     * roleIndex to the position of the matching role.
     */
    public int roleId, roleIndex, approvalTeacherId, mainSectionId = -1;
    /**
     * approvalStatus is compared with "approved" in isEditable; serviceHours is "" when its
     * argument is missing, which createDescriptor uses to choose between an empty and a numeric
     * service-hours value.
     */
    public String approvalStatus, serviceHours;
    /**
     * Role whose roleID equals roleId, found in createDescriptor and used as the role picker's
     * initial value; it stays null when no role matches and none was set before.
     */
    public PortfolioRole role;

    /**
     * Default user taken in onCreate; its canApplyPortfolio result gates editing, approval and the
     * service-hours row.
     */
    public AppUser currentUser;
    public SectionDescriptor roleSection;
    public RowDescriptor startYearRowDescriptor, endYearRowDescriptor, endDateRowDescriptor;

    /**
     * Ten school-year options each, filled in onActivityCreated around startYear and endYear and
     * handed to the year pickers by their data sources.
     */
    public List<YearStringOption> startYearOptions, endYearOptions;

    /**
     * Snapshot of the form values taken on each save tap; every validation step and the multipart
     * body read from it.
     */
    public Map<String, Object> formValues3;
    /**
     * Listener of the image row that last asked for a picture; set in pickImage and cleared in
     * onGetImage once the path is delivered, so each pick serves one row.
     */
    public ImageDelegateListener imageListener;

    /**
     * Parsed from the "endDate" argument in yyyy-MM-dd form; stays null when the argument is
     * missing or fails to parse, and then no date picker limits are set.
     */
    public Date endDate;

    /**
     * Builds every section and row from the argument values and loaded lists, disabling rows when
     * isEditable is false, then connects a FormManager to the list view and enables the menu. It
     * calls isEditable and needsApproval many times, and both read sections, so the sections must
     * be loaded before this runs.
     */
    @Override
    public void createDescriptor() {
        super.createDescriptor();

        // Location choices: index 0 is inside school with value 0, index 1 is outside school with
        // value 1; the location row below picks one of them by index.
        schoolOptions = new ArrayList<>();
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));
        programmeSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));

        // The attachments section lets the user add rows; each added row gets an image delegate
        // that stores its listener and opens the picture chooser, and onGetImage later delivers
        // the chosen path to that listener.
        programmeSection.setMultivalueSection(true);
        programmeSection.setmMultiValueDelegate(
                new MultiValueDelegate() {

                    @Override
                    public void onAddedRow(RowDescriptor rowDescriptor) {

                        rowDescriptor.setImageDelegate(new com.quemb.qmbform.descriptor.ImageDelegate() {
                            @Override
                            public void pickImage(ImageDelegateListener listener) {
                                imageListener = listener;

                                showChoosePictureDialog();
                            }
                        });

                    }
                }
        );
        formDescriptor.addSection(programmeSection);

        // onCreate stores existing attachments in formValues as keys such as "attachment1" mapped
        // to absolute URLs; each entry becomes a prefilled image row. An empty map or no entry at
        // all gives one blank row keyed "attachment".
        if (formValues.containsKey("attachments")){
            HashMap<String, String> attachments = (HashMap<String, String>) getValue2("attachments");
            if (attachments.size() > 0) {
                for (Map.Entry<String, String> entry : attachments.entrySet()) {
                    RowDescriptor row = RowDescriptor.newInstance(entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value<String>(entry.getValue()));

                    addRow(programmeSection, row);
                }
            }
            else {
                RowDescriptor row = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
                addRow(programmeSection, row);
            }
        }
        else {
            RowDescriptor row = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));

            addRow(programmeSection, row);
        }


        participationSection = SectionDescriptor.newInstance("general",
                getString(R.string.portfolio_general_information));
        formDescriptor.addSection(participationSection);

        // Only "InsideSchool" and "OutsideSchool" are recognised, mapping to schoolOptions index 0
        // and index 1 respectively.
        if (location.equals("InsideSchool"))
            programmeNameEngRow = RowDescriptor.newInstance("location",
                    "selectorPickerDialog",
                    getString(R.string.portfolio_location), new Value(schoolOptions.get(0)));

        else if (location.equals("OutsideSchool"))
            programmeNameEngRow = RowDescriptor.newInstance("location",
                    "selectorPickerDialog",
                    getString(R.string.portfolio_location), new Value(schoolOptions.get(1)));

        programmeNameEngRow.setDataSource(new DataSource() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(schoolOptions);
            }
        });

        // The location is locked when the selected section does not allow both places, and also
        // whenever the form is read-only.
        if (selectedSection != null)
            if (!selectedSection.isBoth()) {
                programmeNameEngRow.setDisabled(true);
            }

        if (!isEditable())
            programmeNameEngRow.setDisabled(true);

        participationSection.addRow(programmeNameEngRow);

        // Row keys become form value keys; the save checks look up "programmeNameEng",
        // "programmeNameChi" and "organisation" by these exact names, so renaming a key here
        // changes what validation finds.
        startYearRow = RowDescriptor.newInstance("programmeNameEng",
                "textViewInline",
                getString(R.string.portfolio_programme_name_eng), new Value(
                        activityName));

        if (!isEditable())
            startYearRow.setDisabled(true);

        participationSection.addRow(startYearRow);

        endYearRow = RowDescriptor.newInstance("programmeNameChi",
                "textViewInline",
                getString(R.string.portfolio_programme_name_chi),
                new Value(activityNameChi));

        if (!isEditable())
            endYearRow.setDisabled(true);

        participationSection.addRow(endYearRow);

        programmeNameRow = RowDescriptor.newInstance("organisation",
                "textViewInline",
                getString(R.string.portfolio_organisation),
                new Value(organization));
        if (!isEditable())
            programmeNameRow.setDisabled(true);
        participationSection.addRow(programmeNameRow);


        // Rows in this section (description and prize names) are not checked on save, so they may
        // be left empty.
        awardSection = SectionDescriptor.newInstance("optional",
                getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(awardSection);

        endDateRow = RowDescriptor.newInstance("description",
                "textViewInline",
                getString(R.string.portfolio_description),
                new Value(activityDescriptionChi));

        if (!isEditable())
            endDateRow.setDisabled(true);

        awardSection.addRow(endDateRow);

        programmeNameChiRow = RowDescriptor.newInstance("prizeNameEng",
                "textViewInline",
                getString(R.string.portfolio_prizes_name),
                new Value(prizeNameEng));

        if (!isEditable())
            programmeNameChiRow.setDisabled(true);

        awardSection.addRow(programmeNameChiRow);

        descriptionRow = RowDescriptor.newInstance("prizeNameChi",
                "textViewInline",
                getString(R.string.portfolio_prizes_name_chi),
                new Value(prizeNameChi));

        if (!isEditable())
            descriptionRow.setDisabled(true);

        awardSection.addRow(descriptionRow);



        attachmentSection = SectionDescriptor.newInstance("category",
                getString(R.string.portfolio_category));
        formDescriptor.addSection(attachmentSection);


        // Each category gets one checkbox row, checked when some record in categoryRecords has the
        // same categoryID; a match also sets ticked, which the save's category check reads. For
        // example, categories with IDs 3, 5 and 8 and one record for 5 give one checked row for 5
        // and two unchecked rows. ticked is only set to true here, never cleared.
        for (int i = 0; i < categories.size(); i++){
            categoryFound = false;

            for (int j = 0; j < categoryRecords.size(); j++){
                if (categories.get(i).categoryID != categoryRecords.get(j).categoryID){

                }
                else {
                        categories.get(i).ticked = true;
                        RowDescriptor category = RowDescriptor.newInstance(categories.get(i).getName(), "booleanCheck", categories.get(i).toString(), new Value(true));

                        if (!isEditable())
                            category.setDisabled(true);

                        attachmentSection.addRow(category);
                        categoryFound = true;
                        break;
                }
            }

            if (!categoryFound){
                RowDescriptor category = RowDescriptor.newInstance(categories.get(i).getName(), "booleanCheck", categories.get(i).toString(), new Value(false));
                if (!isEditable())
                    category.setDisabled(true);

                attachmentSection.addRow(category);
            }
        }



        // The approval teacher section and its required picker exist only when needsApproval is
        // true.
        if (needsApproval()) {
            approvalSection = SectionDescriptor.newInstance("approvalTeacher",
                    getString(R.string.portfolio_approval_teacher));
            formDescriptor.addSection(approvalSection);

            PortfolioApprovalTeacher selectedApprover = null;

            // approvalTeacherId of -1 means no teacher was stored; otherwise the first teacher
            // with that ID is preselected, and with no match the picker starts with a null value.
            if(approvalTeacherId > -1) {
                for (int i = 0; i < approvalTeachers.size(); i ++)
                    if (approvalTeachers.get(i).teacherID == approvalTeacherId) {
                        selectedApprover = approvalTeachers.get(i);
                        break;
                    }
            }

            prizeNameRow = RowDescriptor.newInstance("approvalTeacher",
                    "selectorPickerDialog",
                    getString(R.string.portfolio_approval_teacher), new Value(selectedApprover));

            prizeNameRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(approvalTeachers);
                }
            });
            prizeNameRow.setRequired(true);

            if (!isEditable())
                prizeNameRow.setDisabled(true);

            approvalSection.addRow(prizeNameRow);
        }

        roleSection = SectionDescriptor.newInstance("participatingRole",
                getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(roleSection);

        // With roleId -1 the search is skipped; a match records both the list position in
        // roleIndex and the role object.
        if (roleId > -1)
            for (int i = 0; i < roles.size(); i++)
                if (roles.get(i).roleID == roleId) {
                    roleIndex = i;
                    role = roles.get(i);
                    break;
                }

        roleRow = RowDescriptor.newInstance("participatingRole",
                "selectorPickerDialog",
                getString(R.string.portfolio_participating_role), new Value(role));
        roleRow.setDataSource(new DataSource() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(roles);
            }
        });

        roleRow.setRequired(true);

        if (!isEditable())
            roleRow.setDisabled(true);

        roleSection.addRow(roleRow);


        serviceSection = SectionDescriptor.newInstance("date",
                getString(R.string.portfolio_start_date));
        formDescriptor.addSection(serviceSection);

        // The current start year becomes an option in the same form as the picker list, e.g.
        // "2020" gives the label "2020 - 2021" with value 2020.
        int tempStartYear = Integer.parseInt(startYear);

        startYearRowDescriptor = RowDescriptor.newInstance("startSchoolYear",
                "selectorPickerDialog",
                getString(R.string.portfolio_start_school_year), new Value(
                        new YearStringOption(tempStartYear + " - "
                                + (tempStartYear + 1), tempStartYear)));

        startYearRowDescriptor.setDataSource(new DataSource() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener
                        .onDataSourceLoaded(startYearOptions);
            }
        });

        startYearRowDescriptor.setRequired(true);

        if (!isEditable())
            startYearRowDescriptor.setDisabled(true);

        serviceSection.addRow(startYearRowDescriptor);

        // endYear is turned into its option the same way, e.g. "2021" gives "2021 - 2022" with
        // value 2021.
        int tempEndYear = Integer.parseInt(endYear);

        endYearRowDescriptor = RowDescriptor.newInstance("endSchoolYear",
                "selectorPickerDialog",
                getString(R.string.portfolio_end_school_year), new Value(
                        new YearStringOption(tempEndYear + " - "
                                + (tempEndYear + 1), tempEndYear)));

        endYearRowDescriptor.setDataSource(new DataSource() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener
                        .onDataSourceLoaded(endYearOptions);
            }
        });

        endYearRowDescriptor.setRequired(true);

        if (!isEditable())
            endYearRowDescriptor.setDisabled(true);

        serviceSection.addRow(endYearRowDescriptor);

        endDateRowDescriptor = RowDescriptor.newInstance("endDate",
                "date",
                getString(R.string.portfolio_end_date), new Value(endDate));

        endDateRowDescriptor.setRequired(true);

        if (!isEditable())
            endDateRowDescriptor.setDisabled(true);

        serviceSection.addRow(endDateRowDescriptor);

        // The date picker is limited to six years before and four years after the stored end date,
        // e.g. 2021-06-30 gives a minimum of 2015-06-30 and a maximum of 2025-06-30.
        if (endDate != null) {
            Calendar thingCal = Calendar.getInstance();
            thingCal.setTime(endDate);
            thingCal.add(Calendar.YEAR, -6);

            Calendar currCal = Calendar.getInstance();
            currCal.setTime(endDate);
            currCal.add(Calendar.YEAR, 4);

            HashMap<String, Object> configMap = buildCellConfig();

            configMap.put("FORM_DATE_PICKER_MIN_DATE", thingCal.getTime());
            configMap.put("FORM_DATE_PICKER_MAX_DATE", currCal.getTime());

            endDateRowDescriptor.setCellConfig(configMap);
        }

        boolean setService;
        // The service-hours row is added only when all four hold: the user can apply, sections is
        // not empty, the first section's ID equals sectionId, and that section's
        // allowStudentInputHours is 1.
        if (!(currentUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId) && sections.get(0).allowStudentInputHours == 1))
            setService = false;
        else
            setService = true;

        if (setService) {
            // An empty serviceHours keeps the empty string as value; otherwise it is parsed as a
            // float, e.g. "12.5" gives 12.5f, and a non-numeric string makes parseFloat throw
            // NumberFormatException.
            if (serviceHours.isEmpty())
                locationRow = RowDescriptor.newInstance("serviceHours",
                        "numberInline",
                        getString(R.string.portfolio_service_hours), new Value(serviceHours));
            else
                locationRow = RowDescriptor.newInstance("serviceHours",
                        "numberInline",
                        getString(R.string.portfolio_service_hours), new Value(Float.parseFloat(serviceHours)));

            serviceSection.addRow(locationRow);

            if (!isEditable())
                locationRow.setDisabled(true);
        }

        // The FormManager renders formDescriptor into listView and reports row clicks and value
        // changes to this fragment; onResume shows the menu only once formManager has been
        // assigned.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        hideProgress();

        setHasOptionsMenu(true);
    }

    /**
     * Continues the loading chain once sections arrive: it fetches all categories, then on the UI
     * thread requests this activity's category map. categories and categoryRecords are replaced
     * with new lists before each request, so a repeated load starts from empty lists. On a
     * category error the stack trace is printed and no further request is made.
     */
    @Override
    public void onSectionsLoaded() {
        categories = new ArrayList<>();
        PortfolioManager.getCategories(new AppManager.GetJsonCallback() {
            @Override
            public void onData(JsonElement data) {
                // data.getAsJsonArray() gives the array form of the response; each element becomes one
                // category.
                JsonArray categoryArray = data.getAsJsonArray();

                for (int i = 0; i < categoryArray.size(); i++) {
                    PortfolioCategoryType pc = APIHttpClient.parseObject(categoryArray.get(i).getAsJsonObject(), PortfolioCategoryType.class);
                    categories.add(pc);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categoryRecords = new ArrayList<>();

                        // The activity ID is placed in the filter without quotes, e.g. activityId
                        // "42" gives ?filter=[{"property": "activityID", "value" :42, "operator":
                        // "=="}].
                        PortfolioManager.getCategoryMap("?filter=[{\"property\": \"activityID\", " +
                                "\"value\" :" + activityId + ", \"operator\": \"==\"}]", new ActivityCategoryMapCallback(PortfolioEditRequest.this));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });


    }

    /**
     * Sets the disabled state explicitly in both directions, so each row added here matches
     * isEditable at the time it is added, whatever its descriptor held before.
     */
    public void addRow(SectionDescriptor section, RowDescriptor row){
        if (!isEditable())
            row.setDisabled(true);
        else
            row.setDisabled(false);

        section.addRow(row);
    }

    /**
     * Fills both year option lists and starts the sections request. The lists must already exist,
     * since onCreate creates them and this method only clears and refills them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing first keeps repeated calls from appending a second set of options.
        startYearOptions.clear();
        endYearOptions.clear();

        int previousYear = Integer.parseInt(startYear);

        int presentYear = Integer.parseInt(endYear);

        // Each list covers ten school years, from six before to three after the stored year, e.g.
        // startYear "2020" gives "2014 - 2015" through "2023 - 2024" with values 2014 to 2023.
        for (int year = previousYear - 6; year < previousYear + 4; year++) {
            String optionName = String.format("%d - %d", year, year + 1);
            YearStringOption yearOption = new YearStringOption(optionName, year);
            startYearOptions.add(yearOption);
        }

        for (int year = presentYear - 6; year < presentYear + 4; year++) {
            String optionName = String.format("%d - %d", year, year + 1);
            YearStringOption yearOption = new YearStringOption(optionName, year);
            endYearOptions.add(yearOption);
        }

        // Until the sections request fills this new empty list, isEditable and needsApproval
        // return false, because both need at least one section.
        sections = new ArrayList<>();
        PortfolioManager.getSections(new PortfolioSectionsCallback(this));
    }

    /**
     * Reads the fragment arguments into fields, turns the attachment list into numbered form
     * values, parses the end date and creates the empty year option lists. "mainSectionID" must be
     * present and numeric, and "attachments" must be a list, because neither is checked before
     * use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUser = AppUser.getDefaultUser();

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            activityId = bundle.getString("activityID");
            sectionId = bundle.getString("sectionID");
            activityName = bundle.getString("activityName");
            activityNameChi = bundle.getString("activityNameChi");
            activityDescriptionChi = bundle.getString("activityDescriptionChi");
            prizeNameEng = bundle.getString("prizeNameEng");
            prizeNameChi = bundle.getString("prizeNameChi");
            location = bundle.getString("location");
            startYear = bundle.getString("startYear");
            endYear = bundle.getString("endYear");
            endDateString = bundle.getString("endDate");

            // A missing ID is stored as -1, which createDescriptor treats as no preselected
            // teacher.
            if (bundle.getString("approvalTeacherID") != null)
                approvalTeacherId = Integer.parseInt(bundle.getString("approvalTeacherID"));
            else
                approvalTeacherId = -1;

            approvalStatus= bundle.getString("approvalStatus");

            // A missing role ID likewise becomes -1, so createDescriptor skips the role search.
            if (bundle.getString("roleID") != null)
                roleId = Integer.parseInt(bundle.getString("roleID"));
            else
                roleId = -1;

            organization= bundle.getString("organization");
            mainSectionId = Integer.parseInt(bundle.getString("mainSectionID"));

            attachmentUrls = bundle.getStringArrayList("attachments");

            if (bundle.getString("serviceHours") != null)
                serviceHours = bundle.getString("serviceHours");
            else
                serviceHours = "";

            HashMap<String, String> attachmentValues = new HashMap<>();

            // Keys are numbered from 1, e.g. two URLs give "attachment1" and "attachment2", each
            // converted to an absolute URL.
            for (int i = 0; i < attachmentUrls.size(); i++) {
                attachmentValues.put("attachment" + (i+1), APIHttpClient.getAbsoluteUrl(attachmentUrls.get(i)));
            }

            formValues.put("attachments", attachmentValues);
        }


        // A string that does not match yyyy-MM-dd is only printed, and endDate stays null.
        if (endDateString != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                endDate = formatter.parse(endDateString);
            } catch (ParseException e) {
                System.out.println(e);
            }
        }

        startYearOptions = new ArrayList<>();
        endYearOptions = new ArrayList<>();
    }

    /**
     * The edit menu appears only when the form is editable and mainSectionId equals sectionId,
     * e.g. mainSectionId 3 with sectionId "3" shows it, while sectionId "5" does not.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (isEditable()) {
            System.out.println("section: " + mainSectionId + " Integer.parseInt(sectionID): " + Integer.parseInt(sectionId));
            if (mainSectionId == Integer.parseInt(sectionId)){
                inflater.inflate(R.menu.edit_portfolio, menu);
            }
        }
    }

    /**
     * Hands the chosen path to the listener stored by the latest pickImage, then clears it so a
     * later result goes to no row; a pick must be pending, since a null listener makes the call
     * throw.
     */
    @Override
    public void onGetImage(String imagePath) {
        imageListener.onPickImage(imagePath);
        imageListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.saveButton) {
            // The save path takes one snapshot of the form values and validates it step by step;
            // only a fully valid snapshot is posted.
            formValues3 = formDescriptor.getFormValues();

            formValid = true;
            // Attachments must be a non-empty List; otherwise the no-attachment dialog is shown
            // and the field checks are skipped.
            if (formValues3.get("attachments") == null || ((List) formValues3.get("attachments")).size() == 0) {
                formValid = false;
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title,
                        R.string.portfolio_no_attachment,
                        new NoAttachmentDialogAction(this)
                );
            }
            else {
                // The checks run in order and the first failing one shows its error, so each tap
                // reports at most one problem.
                if (formValues3.get("location") == null) {
                    System.out.println("location fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("startSchoolYear") == null) {
                    System.out.println("startyear fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("endSchoolYear") == null) {
                    System.out.println("endyear fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (((YearStringOption)formValues3.get("startSchoolYear")).value > ((YearStringOption)formValues3.get("endSchoolYear")).value) {
                    System.out.println("year fail");
                    formValid = false;
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title,
                            R.string.portfolio_number_fail,
                            new InvalidYearRangeDialogAction(this));
                }
                else if (formValues3.get("programmeNameEng") == null) {
                    System.out.println("activityeng fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("programmeNameChi") == null) {
                    System.out.println("activitychi fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("organisation") == null) {
                    System.out.println("organisat fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("location") == null) {
                    System.out.println("location fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (formValues3.get("participatingRole") == null) {
                    System.out.println("role fail");
                    formValid = false;
                    showNullBlockError();
                }
                else if (needsApproval() && formValues3.get("approvalTeacher") == null) {
                    System.out.println("approval teacher fail");
                    formValid = false;
                    showNullBlockError();
                }
            }

            //checks category
            if (formValid) {
                // Counts unticked categories and fails only when the count reaches
                // categories.size(), which means none is ticked; e.g. four categories all unticked
                // reach 4 on the last pass. An empty category list skips the loop, so the check
                // passes.
                roleCount = 0;
                for (int i = 0; i < categories.size(); i++){
                    if (!categories.get(i).ticked){
                        roleCount++;
                    }
                    if (roleCount == categories.size()){
                        formValid = false;
                        showNullBlockError();
                        System.out.println("category fail");
                    }
                }
            }

            if (formValid) {
                // The multipart body is built from the snapshot, with userID and activityID added
                // as extra parts; UpdateActivityCallback handles the reply.
                showProgress(false);
                MultipartBody.Builder body = buildMultipartBody(formValues3);

                body.addFormDataPart("userID", Integer.toString(currentUser.userID));
                body.addFormDataPart("activityID", activityId);

                PortfolioManager.updateActivity(body.build(), new UpdateActivityCallback(this));
            }
        }

        else if (item.getItemId() == R.id.deleteButton) {
            // Deletion is confirmed first: the confirm button goes to ConfirmDeleteListener, and
            // the cancel button only closes the dialog.
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(
                    getActivity());
            deleteDialog.setMessage(R.string.portfolio_confirm_delete_text);
            deleteDialog.setTitle(R.string.portfolio_delete);
            deleteDialog.setPositiveButton(R.string.portfolio_confirm,
                    new ConfirmDeleteListener(this));
            deleteDialog.setNegativeButton(R.string.portfolio_cancel, new DismissDeleteDialogListener(this));
            AlertDialog myDialog = deleteDialog.create();
            myDialog.show();
        }

        // The base result is returned for both buttons and for every other item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the menu flag on pause; onResume sets it again once the form has been built.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_edit_request);

        // formManager is assigned in createDescriptor, so the menu stays hidden until the form
        // exists.
        if (formManager != null)
            setHasOptionsMenu(true);
    }

    /**
     * Row clicks are ignored; value changes go through the other listener.
     */
    @Override
    public void onFormRowClick(FormItemDescriptor formRowDescriptor) {

    }

    /**
     * When approval is needed, the form is editable unless approvalStatus is "approved", e.g.
     * "pending" gives true; approvalStatus must then be non-null. Otherwise it is editable only
     * when the user can apply and the first loaded section's ID equals sectionId. With no sections
     * loaded the result is false.
     */
    public boolean isEditable(){
        boolean editable = true;
        if (needsApproval())
        {
            editable = !approvalStatus.equals("approved");
        }
        else {
            editable = (currentUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId));
        }
    return editable;
    }

    /**
     * True only when all four hold: the user can apply, sections is not empty, the first section's
     * ID equals sectionId, and that section's needApproval is 1.
     */
    public boolean needsApproval(){
        return (currentUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId) && sections.get(0).needApproval == 1);
    }
}
