/*
 * Builds and submits the form for a new portfolio activity request. Loading runs as a chain:
 * onActivityCreated picks the user, fills the ten school-year options and requests sections, and
 * onSectionsLoaded then fetches categories and, only after they arrive, the roles.
 * createDescriptor lays out the attachment, general, optional, category, approval-teacher, role
 * and date sections. It works over lists shared with the base fragment, and several picker rows
 * read those lists only when they are opened. The submit menu action checks the form values in a
 * fixed order and, only if every check passes, posts a multipart body whose reply
 * PortfolioSubmitCallback handles.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.base.PortfolioRolesCallback;
import hk.ralteto.schoolinkdev.base.PortfolioSectionsCallback;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class PortfolioNewRequest
		extends BasePortfolioFormFragment
		implements OnFormRowClickListener, OnFormRowValueChangedListener {

	public AppUser appUser;
	public SectionDescriptor generalSection, optionalSection, categorySection, approvalTeacherSection, participatingRoleSection;
	public RowDescriptor prizeNameEngRow, prizeNameChiRow, participatingRoleRow, startSchoolYearRow, endSchoolYearRow;

	/**
	 * Loads the participating roles into a new list; the base callback rebuilds the form once they
	 * arrive.
	 */
	public void retrieveRoles() {
		// The list is replaced before the request, so roles from an earlier load are not kept, and
		// a role picker opened in between sees an empty list.
		roles = new ArrayList<>();
		PortfolioManager.getRoles(new PortfolioRolesCallback(this));
	}

	@Override public void createDescriptor() {
		// The base descriptor is created first, and each section below is appended to it in this
		// order.
		super.createDescriptor();
		attachmentSection = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
		attachmentSection.setMultivalueSection(true);
		// Attachments form a multi-value section, so the user can add rows. Each added row gets an
		// image delegate that stores the listener in imagePickerListener and opens the picture
		// chooser, and onGetImage later hands the chosen image to that listener.
		attachmentSection.setmMultiValueDelegate(new MultiValueDelegate() {
			@Override public void onAddedRow(final RowDescriptor descriptor) {
				//Get the attachment and put on this image

				descriptor.setImageDelegate(new ImageDelegate() {

					@Override public void pickImage(ImageDelegateListener imageDelegateListener) {
						PortfolioNewRequest.this.imagePickerListener = imageDelegateListener;
						showChoosePictureDialog();
					}
				});

			}
		});
		formDescriptor.addSection(attachmentSection);

		// Add Attachment Section
		if (formValues.containsKey("attachments")) {

			// Earlier attachments are a map from row tag to image URL, and each entry becomes one
			// image row preset with its URL; with no earlier attachments a single empty row tagged
			// attachment is added instead.
			HashMap<String, String> urlMap = (HashMap<String, String>) getValue2("attachments");
			for (Map.Entry pair : urlMap.entrySet()) {
				RowDescriptor r = RowDescriptor
						.newInstance((String) pair.getKey(), "image", getString(R.string.portfolio_choose_picture),
								new Value((String) pair.getValue())
						);
				attachmentSection.addRow(r);
			}
		} else {
			RowDescriptor r = RowDescriptor
					.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
			attachmentSection.addRow(r);
		}

		// General Section
		generalSection = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
		formDescriptor.addSection(generalSection);

		//In School/Outside School

		locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location),
				getFormValue("location"));
		// The picker reads schoolOptions each time it loads, so it shows whatever list is current
		// at that moment.
		locationRow.setDataSource(new DataSource<SchoolStringOption>() {
			@Override public void loadData(final DataSourceListener<SchoolStringOption> dataSourceListener) {
				dataSourceListener.onDataSourceLoaded(schoolOptions);
			}
		});
		locationRow.setRequired(true);

		// The section decides the location: an inside section presets the first school option and
		// an outside section the second. The row is locked unless the section allows both, and a
		// both-section keeps the value taken from earlier form values.
		if (selectedSection.isInside()) {
			locationRow.setValue(new Value<SchoolStringOption>(schoolOptions.get(0)));
		} else if (selectedSection.isOutside()) {
			locationRow.setValue(new Value<SchoolStringOption>(schoolOptions.get(1)));
		}

		if (!selectedSection.isBoth()) {
			locationRow.setDisabled(true);
		}
		generalSection.addRow(locationRow);

		//Activity Name
		programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline",
				getString(R.string.portfolio_programme_name_eng), getFormValue("programmeNameEng"));
		generalSection.addRow(programmeNameEngRow);

		programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline",
				getString(R.string.portfolio_programme_name_chi), getFormValue("programmeNameChi"));
		generalSection.addRow(programmeNameChiRow);

		//Organisation Name
		organisationRow = RowDescriptor.newInstance("organisation", "textViewInline",
				getString(R.string.portfolio_organisation), getFormValue("organisation"));
		generalSection.addRow(organisationRow);

		// Optional section
		optionalSection = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
		formDescriptor.addSection(optionalSection);

		descriptionRow = RowDescriptor.newInstance("description", "textViewInline",
				getString(R.string.portfolio_description), getFormValue("description"));
		optionalSection.addRow(descriptionRow);

		//Prize Section
		prizeNameEngRow = RowDescriptor.newInstance("prizeNameEng", "textViewInline",
				getString(R.string.portfolio_prizes_name), getFormValue("prizeNameEng"));
		optionalSection.addRow(prizeNameEngRow);

		prizeNameChiRow = RowDescriptor.newInstance("prizeNameChi", "textViewInline",
				getString(R.string.portfolio_prizes_name_chi), getFormValue("prizeNameChi"));
		optionalSection.addRow(prizeNameChiRow);

		//Category Section
		categorySection = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
		formDescriptor.addSection(categorySection);

		// Each category becomes a checkbox row tagged with the category name, so its earlier value
		// is looked up by that name; an empty category list adds no rows.
		for (int i = 0; i < categories.size(); i++) {
			RowDescriptor r = RowDescriptor.newInstance(categories.get(i).getName(), "booleanCheck",
					categories.get(i).toString(), getFormValue(categories.get(i).getName()));
			categorySection.addRow(r);
		}

		//Approval Teacher Section
		if (needsApproval()) {
			// This section is built only when needsApproval holds, the same condition the submit
			// check uses for the teacher.
			approvalTeacherSection = SectionDescriptor.newInstance("approvalTeacher", getString(R.string.portfolio_approval_teacher));
			formDescriptor.addSection(approvalTeacherSection);

			PortfolioApprovalTeacher defaultApprovalTeacher = null;
			// A default ID below zero skips the search. Otherwise the first teacher with a
			// matching teacherID is preselected, and with no match the required row starts empty.
			if (selectedSection.defaultApprovalTeacherID > -1) {
				for (int i = 0; i < approvalTeachers.size(); i++) {
					if (approvalTeachers.get(i).teacherID == selectedSection.defaultApprovalTeacherID) {
						defaultApprovalTeacher = approvalTeachers.get(i);
						break;
					}
				}
			}

			approvalTeacherRow = RowDescriptor.newInstance("approvalTeacher", "selectorPickerDialog",
					getString(R.string.portfolio_approval_teacher), new Value<PortfolioApprovalTeacher>(defaultApprovalTeacher));

			approvalTeacherRow.setDataSource(new DataSource<SchoolStringOption>() {
				@Override public void loadData(final DataSourceListener<SchoolStringOption> dataSourceListener) {
					dataSourceListener.onDataSourceLoaded(approvalTeachers);
				}
			});
			approvalTeacherRow.setRequired(true);
			approvalTeacherSection.addRow(approvalTeacherRow);
		}

		//Participating Role Section
		participatingRoleSection = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
		formDescriptor.addSection(participatingRoleSection);

		//Participating Role Section
		participatingRoleRow = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog",
				getString(R.string.portfolio_participating_role), getFormValue("participatingRole"));
		participatingRoleRow.setDataSource(new DataSource<SchoolStringOption>() {
			@Override public void loadData(final DataSourceListener<SchoolStringOption> dataSourceListener) {
				dataSourceListener.onDataSourceLoaded(roles);
			}
		});
		participatingRoleRow.setRequired(true);
		participatingRoleSection.addRow(participatingRoleRow);

		//Date Section
		dateSection = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
		formDescriptor.addSection(dateSection);

		//Start School Year
		startSchoolYearRow = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog",
				getString(R.string.portfolio_start_school_year), getFormValue("startSchoolYear"));
		// Start and end school year share yearOptions, the ten entries built in onActivityCreated;
		// submit rejects a start year after the end year.
		startSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
			@Override public void loadData(final DataSourceListener<SchoolStringOption> dataSourceListener) {
				dataSourceListener.onDataSourceLoaded(yearOptions);
			}
		});
		startSchoolYearRow.setRequired(true);
		dateSection.addRow(startSchoolYearRow);

		//End School Year
		endSchoolYearRow = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog",
				getString(R.string.portfolio_end_school_year), getFormValue("endSchoolYear"));
		endSchoolYearRow.setDataSource(new DataSource<SchoolStringOption>() {
			@Override public void loadData(final DataSourceListener<SchoolStringOption> dataSourceListener) {
				dataSourceListener.onDataSourceLoaded(yearOptions);
			}
		});
		endSchoolYearRow.setRequired(true);
		dateSection.addRow(endSchoolYearRow);

		//End Date
		endDateRow = RowDescriptor
				.newInstance("endDate", "date", getString(R.string.portfolio_end_date),
						formValues.containsKey("endDate") ? getFormValue("endDate") : new Value<Date>(new Date()));
		// With no earlier value the end date defaults to the current date.
		endDateRow.setRequired(true);
		dateSection.addRow(endDateRow);

		// Date range picker
		Date today = new Date();
		// The end-date picker is limited to six years before today through four years after, which
		// lines up with the span of yearOptions.
		Calendar minCal = Calendar.getInstance();
		minCal.setTime(today);
		minCal.add(Calendar.YEAR, -6);

		Calendar maxCal = Calendar.getInstance();
		maxCal.setTime(today);
		maxCal.add(Calendar.YEAR, 4);

		HashMap<String, Object> dateRangeCellConfig = buildCellConfig();
		dateRangeCellConfig.put("FORM_DATE_PICKER_MIN_DATE", minCal.getTime());
		dateRangeCellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxCal.getTime());
		endDateRow.setCellConfig(dateRangeCellConfig);

		//Optional: Service Hours if Enabled
		boolean showServiceHours = appUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).allowStudentInputHours == 1;
		// Service hours appear only when the user can apply and the first loaded section has
		// allowStudentInputHours set to 1; other sections are not consulted.
		if (showServiceHours) {

			serviceHoursRow = RowDescriptor
					.newInstance("serviceHours", "numberInline", getString(R.string.portfolio_service_hours),
							getFormValue("serviceHours"));
			dateSection.addRow(serviceHoursRow);
		}

		// The form manager is set up last, once the descriptor holds every section and row, and
		// this fragment then receives row clicks and value changes.
		formManager = new FormManager();
		formManager.setup(formDescriptor, listView, this.getActivity());

		formManager.setOnFormRowClickListener(this);
		formManager.setOnFormRowValueChangedListener(this);

	}

	@Override public void onSectionsLoaded() {
		// Categories are reset and refilled from the JSON array, one parsed PortfolioCategoryType
		// per element. retrieveRoles runs only after that, so when the category request fails the
		// error is printed and roles are not requested.
		categories = new ArrayList<>();
		PortfolioManager.getCategories(new AppManager.GetJsonCallback() {
			@Override public void onError(Exception e) {
				e.printStackTrace();
			}

			@Override public void onData(JsonElement data) {
				JsonArray portfolioCategoryTypeArray = data.getAsJsonArray();
				for (int i = 0; i < portfolioCategoryTypeArray.size(); i++) {
					PortfolioCategoryType portfolioCategoryType = APIHttpClient.parseObject(portfolioCategoryTypeArray.get(i).getAsJsonObject(),
							PortfolioCategoryType.class);
					categories.add(portfolioCategoryType);
				}

				retrieveRoles();
			}
		});


	}

	/**
	 * Only the first section is read: approval is needed when the user can apply and that
	 * section's needApproval is 1, and with no sections the result is false.
	 */
	public boolean needsApproval() {
		return appUser.canApplyPortfolio() && sections.size() > 0 && sections.get(0).needApproval == 1;
	}

	@Override public void onFormRowClick(final FormItemDescriptor formItemDescriptor) {

	}

	// Submit new activity
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.actionButton) {

			// initialLoad serves as the pass flag: it starts true, and the first failing check in
			// the chain below clears it and shows one error dialog.
			formValues2 = formDescriptor.getFormValues();

			initialLoad = true;

			// Attachments must be a non-empty list, so a missing key or zero entries stops the
			// submit.
			if (formValues2.get("attachments") == null || ((List<String>) formValues2.get("attachments")).size() == 0) {
				initialLoad = false;
				UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_no_attachment, new Runnable() {
					@Override public void run() {

					}
				});
			} else if (formValues2.get("location") == null) {
				initialLoad = false;
				System.out.println("location fail");
				showNullBlockError();

			} else if (formValues2.get("startSchoolYear") == null) {
				initialLoad = false;
				System.out.println("startyear fail");
				showNullBlockError();
			} else if (formValues2.get("endSchoolYear") == null) {
				initialLoad = false;
				System.out.println("endyear fail");
				showNullBlockError();
			} else if (((YearStringOption) formValues2.get("startSchoolYear")).value > ((YearStringOption) formValues2.get("endSchoolYear")).value) {
				// This check is reached only when both years are set. A start value greater than
				// the end value fails, so start Y with end Y-1 is rejected while equal years pass.
				initialLoad = false;
				System.out.println("year fail");
				UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_number_fail, new Runnable() {
					@Override public void run() {

					}
				});
			} else if (formValues2.get("programmeNameEng") == null) {
				initialLoad = false;
				System.out.println("activityeng fail");
				showNullBlockError();
			} else if (formValues2.get("programmeNameChi") == null) {
				initialLoad = false;
				System.out.println("activitychi fail");
				showNullBlockError();
			} else if (formValues2.get("organisation") == null) {
				initialLoad = false;
				System.out.println("organisat fail");
				showNullBlockError();
			} else if (formValues2.get("location") == null) {
				initialLoad = false;
				System.out.println("location fail");
				showNullBlockError();
			} else if (formValues2.get("participatingRole") == null) {
				initialLoad = false;
				System.out.println("role fail");
				showNullBlockError();
			} else if (needsApproval() && formValues2.get("approvalTeacher") == null) {
				// The teacher is required only when needsApproval holds, which matches whether the
				// row was built.
				initialLoad = false;
				System.out.println("approval teacher fail");
				showNullBlockError();
			}

			if (initialLoad) {
				// Unticked categories are counted, and the error fires only when the count reaches
				// the list size, which happens on the last pass when none is ticked. With three
				// categories and one ticked the count ends at two and the submit goes on; an empty
				// list never enters the loop and passes.
				roleCount = 0;
				for (int i = 0; i < categories.size(); i++) {
					if (!categories.get(i).ticked) {
						roleCount++;
					}
					if (roleCount == categories.size()) {
						initialLoad = false;
						showNullBlockError();
						System.out.println("category fail");
					}
				}
			}

			if (initialLoad) {
				// The multipart body is built from the form values, the user's ID is added, and
				// the result is sent to createActivity, whose reply goes to
				// PortfolioSubmitCallback.
				showProgress(false);
				MultipartBody.Builder multipartBodyBuilder = buildMultipartBody(formValues2);

				multipartBodyBuilder.addFormDataPart("userID", Integer.toString(appUser.userID));

				PortfolioManager.createActivity(multipartBodyBuilder.build(), new PortfolioSubmitCallback(this));
			}

		}
		// The parent handler runs for every menu item, including after a submit.
		return super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();
		// The options menu is removed while paused and restored on resume, so the submit button
		// exists only while this fragment is shown.
		setHasOptionsMenu(false);
	}

	@Override public void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_new_request);
		setHasOptionsMenu(true);
	}

	@Override public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A userID argument wins over a serialized appUser, and with no arguments the default user
		// is used. Arguments that hold neither key leave appUser null.
		if (getArguments() != null) {
			if (getArguments().containsKey("userID")) {
				appUser = AppUser.findUser(getArguments().getInt("userID"));
			} else if (getArguments().containsKey("appUser")) {
				appUser = (AppUser) getArguments().getSerializable("appUser");
			}
		} else {
			appUser = AppUser.getDefaultUser();
		}

		//yearOptions
		final Calendar cal = Calendar.getInstance();
		int baseYear = cal.get(Calendar.YEAR);

		yearOptions = new ArrayList<>();
		// Ten options are built, each labelled start - start+1 with the start year as its value;
		// for current year Y they run from Y-6 - Y-5 to Y+3 - Y+4.
		for (int i = baseYear - 6; i < baseYear + 4; i++) {
			String displayValue = String.format("%d - %d", i, i + 1);
			YearStringOption yearStringOption = new YearStringOption(displayValue, i);
			yearOptions.add(yearStringOption);
		}

		sections = new ArrayList<>();
		// Sections are requested only after the user and the year options are set, because later
		// form steps read both.
		PortfolioManager.getSections(new PortfolioSectionsCallback(PortfolioNewRequest.this));
	}

	@Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.portfolio, menu);
	}

	/**
	 * The attachment row's image delegate sets this listener, and onGetImage consumes it.
	 */
	public ImageDelegateListener imagePickerListener = null;

	@Override public void onGetImage(String page) {
		// The chosen image goes to the waiting row, and the listener is then cleared so each pick
		// reaches one row once.
		imagePickerListener.onPickImage(page);
		imagePickerListener = null;
	}

}
