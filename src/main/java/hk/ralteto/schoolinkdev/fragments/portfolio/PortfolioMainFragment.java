/*
 * Builds the portfolio main menu as a clickable list whose entries depend on the users' rights,
 * the customer's settings and server replies. On activity creation it reads the viewed user from
 * the arguments and the login user, then chains three server calls: sections, then record count,
 * then templates. Their results feed populateMenu, which adds the fixed labels, fetches the
 * portfolio pages, appends their titles and installs the adapter. menuItems is shared by the
 * adapter and the click handler. The handler maps a label back to a destination fragment and
 * treats any other position as a page entry.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PortfolioMainFragment extends BaseCommonListFragment implements Serializable{

	/**
	 * Labels shown in the list, in display order: fixed entries first, page titles last. Click
	 * handling matches rows by label text, so a label that occurs twice always goes to the first
	 * matching branch.
	 */
	public ArrayList<String> menuItems;
	/**
	 * Starts empty and is replaced by all stored pages once fetchPages succeeds. Its size is used
	 * to locate page entries at the end of menuItems.
	 */
	public List<PortfolioPages> pages;
	public SharedPreferences preferences;
	public AppUser loginUser;
	/**
	 * Stays null unless the arguments carry "userID". When set, the menu also offers entries for
	 * that user, and the title gets their name.
	 */
	public AppUser viewUser;
	/**
	 * Written by the templates callback before populateMenu is posted: true when the call
	 * succeeds, false when it fails. The reply's content is not read.
	 */
	public boolean canManageReportOrder = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			if (getArguments().containsKey("userID")) {
				viewUser = AppUser.findUser(getArguments().getInt("userID"));
			}
		}
		loginUser = AppUser.getDefaultUser();

		menuItems = new ArrayList<String>();
		pages = new ArrayList<PortfolioPages>();

		// The calls are nested so each starts only after the one before it answers. If sections or
		// record count fails, the stack trace is printed and populateMenu is never called, so the
		// list stays empty.
		PortfolioManager.getSections(new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
			}

			@Override
			public void onData(JsonElement json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						JsonArray sectionsJArray = json.getAsJsonArray();
						boolean canCreateRequest=false;
						// Stops at the first section with isStudentUpload == 1. For flags [0, 1,
						// 0] the loop ends at index 1 with canCreateRequest true. An empty array
						// leaves it false.
						for(int j=0; j<sectionsJArray.size(); j++){
							PortfolioSection section = APIHttpClient.parseObject(sectionsJArray.get(j).getAsJsonObject(), PortfolioSection.class);
							if(section.isStudentUpload == 1){
								canCreateRequest = true;
								break;
							}
						}
						// A final copy is needed because the nested anonymous callbacks capture
						// it.
						final boolean canCreateRequest2 = canCreateRequest;
						PortfolioManager.getRecordCount(loginUser.userID, new AppManager.GetJsonCallback() {
							@Override
							public void onError(Exception ex) {
								ex.printStackTrace();
							}

							@Override
							public void onData(JsonElement json) {
								// Unlike the sections reply, this one is handled without posting
								// to the UI thread; it only reads the approval flag and the
								// pending count used for the approval row's badge.
								JsonObject JObject = json.getAsJsonObject();
								final boolean isApprovalTeacher = JObject.get("isApprovalTeacher").getAsBoolean();
								final int pendingCount = JObject.get("pendingApprovalRecordCount").getAsInt();

								// Either outcome of the templates call leads to populateMenu. Only
								// canManageReportOrder differs, which decides whether the
								// manage-report-order entry appears.
								PortfolioManager.getTemplates(loginUser.userID, new AppManager.GetJsonCallback() {
									@Override
									public void onError(Exception ex) {
										canManageReportOrder = false;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												populateMenu(canCreateRequest2, isApprovalTeacher, pendingCount);
											}
										});
									}

									@Override
									public void onData(JsonElement json) {
										canManageReportOrder = true;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												populateMenu(canCreateRequest2, isApprovalTeacher, pendingCount);
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Reads menuItems live for count and labels. The pending count is fixed when the adapter is
	 * built.
	 */
	public class PortfolioMainAdapter extends BaseAdapter {

		public int pendingCount;

		public PortfolioMainAdapter(int pendingCount){
			this.pendingCount = pendingCount;
		}
		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String tag = menuItems.get(position);

			// The badge is set only when a row is inflated. A recycled row keeps the badge state
			// it was created with and only gets its label and arrow style updated.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.labelView = (TextView) convertView.findViewById(android.R.id.text1);
				viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
				// The badge is attached to the label view, red with white text.
				viewHolder.badgeView = new BadgeView(application, viewHolder.labelView);
				viewHolder.badgeView.setBadgeBackgroundColor(0xFFFF0000);
				viewHolder.badgeView.setTextColor(0xFFFFFFFF);

				if (tag.equals(getString(R.string.portfolio_approve_student_records))) {
					// For example, a pendingCount of 3 shows "3", while 0 or a negative count
					// hides the badge.
					if (pendingCount > 0) {
						viewHolder.badgeView.setText(Integer.toString(pendingCount));
						viewHolder.badgeView.show();
					}
					else
						viewHolder.badgeView.hide();
				}
				else {
					viewHolder.badgeView.hide();
				}
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			UIHelpers.setArrowStyle(viewHolder.arrowView, getContext());
			
			String label = menuItems.get(position);
			viewHolder.labelView.setText(label);
			
			return convertView;
		}
	}
	
	public class ViewHolder {
		public TextView labelView;
		public ImageView arrowView;
		public BadgeView badgeView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Every branch runs only when the application allows a click at this moment.
		if(application.canHandleClick()){
		if (menuItems.get(position).equals(getString(R.string.portfolio_new_request))) {
			// Removes any stored "prizesList" entry from the activity's private preferences before
			// the new request screen opens. commit writes it synchronously.
			preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
			preferences.edit().remove("prizesList").commit();
			pushFragment(new PortfolioNewRequest());


		} else if (menuItems.get(position).equals(getString(R.string.portfolio_view_record))) {
			Fragment fragment = new PortfolioPagerFragment();
			// Arguments are set only when another user is being viewed; otherwise the pager gets
			// no bundle.
			if (viewUser != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("userID", viewUser.userID);
				fragment.setArguments(bundle);
			}
			pushFragment(fragment);
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_chi))) {
			Fragment fragment = new SelfAccountViewFragment();
			// Both ids are always passed. Without a viewed user, both are the login user's id.
			Bundle bundle = new Bundle();
			if (viewUser != null) {
				bundle.putInt("viewUserID", viewUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			} else {
				bundle.putInt("viewUserID", loginUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			}
			fragment.setArguments(bundle);
			pushFragment(fragment);
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_eng))) {
			Fragment fragment = new SelfAccountViewEngFragment();
			Bundle bundle = new Bundle();
			if (viewUser != null) {
				bundle.putInt("viewUserID", viewUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			} else {
				bundle.putInt("viewUserID", loginUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			}
			fragment.setArguments(bundle);
			pushFragment(fragment);
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_view_student_records))) {
			pushFragment(new PortfolioClassFragment());
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_manage_report_order))) {
			Fragment fragment = new ManageReportOrderFragment();
			Bundle bundle = new Bundle();
			if (viewUser != null) {
				bundle.putInt("viewUserID", viewUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			} else {
				bundle.putInt("viewUserID", loginUser.userID);
				bundle.putInt("loginUserID", loginUser.userID);
			}
			fragment.setArguments(bundle);
			pushFragment(fragment);
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_view_learning_logbook))) {
			pushFragment(new PortfolioLearningLogbookFragment());
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_teacher_view_learning_logbook))) {
			pushFragment(new PortfolioTeacherLearningLogbookFragment());
		} else if (menuItems.get(position).equals(getString(R.string.portfolio_approve_student_records))) {
			pushFragment(new PortfolioTeacherApprovalFragment());
		} else {
			// page entries come after the fixed menu entries
			PortfolioPages pages = this.pages.get(position-(menuItems.size()-this.pages.size()));
			// A page that has sub-pages opens as a list keyed by parentPageID; a page without them
			// opens directly by pageID.
			if (PortfolioPages.findSubPages(pages.pageID).size() > 0) {
				Fragment fragment = new PortfolioPageListFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("parentPageID", pages.pageID);
				fragment.setArguments(bundle);
				pushFragment(fragment);
			} else {
				Fragment fragment = new PortfolioPagesFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("pageID", pages.pageID);
				fragment.setArguments(bundle);
				pushFragment(fragment);
			}
		}}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The title comes from the customer's portfolio menu name, falling back to the default
		// portfolio string when no settings are stored. Its form is "title - name" when a user is
		// being viewed.
		PortfolioSettings settings = PortfolioSettings.findByCustomer(application.getCustomer().customerID);
		String title;
		if (settings != null)
			title = settings.getMenuName();
		else
			title = getString(R.string.menu_portfolio);
		
		if (viewUser == null)
			setTitle(title);
		else
			setTitle(title + " - " + viewUser.getName());
	}

	/**
	 * Appends to menuItems rather than replacing it, and the order of the appends sets the order
	 * of the rows. The count is passed on to the adapter for the approval badge.
	 */
	public void populateMenu(boolean canCreateRequest, boolean isApprovalTeacher, int countedRecord)
	{
		CustomerInfo info = application.getCustomer();

		// Own entries for a login user who can apply. Each optional entry is gated by a customer
		// setting; new request also needs a section that allows student upload.
		if (loginUser.canApplyPortfolio()) {
			menuItems.add(getString(R.string.portfolio_view_record));
			if(canCreateRequest && info.portfolioCreateActivityShowToStudentsInApp)
				menuItems.add(getString(R.string.portfolio_new_request));
			if(info.displayStudentLearningLogs)
				menuItems.add(getString(R.string.portfolio_view_learning_logbook));

			if (info.portfolioStudentDescriptionsShowToStudentsInApp)
				menuItems.add(getString(R.string.portfolio_self_account_chi));

			if(info.portfolioStudentDescriptionsEngShowToStudentsInApp)
				menuItems.add(getString(R.string.portfolio_self_account_eng));
		}

		// A viewed user who can apply gets the view-record and self-account entries, but not new
		// request or logbook.
		if (viewUser != null) {
			if (viewUser.canApplyPortfolio()) {
				menuItems.add(getString(R.string.portfolio_view_record));

				if (info.portfolioStudentDescriptionsShowToStudentsInApp)
					menuItems.add(getString(R.string.portfolio_self_account_chi));
				if(info.portfolioStudentDescriptionsEngShowToStudentsInApp)
					menuItems.add(getString(R.string.portfolio_self_account_eng));
			}
		}

		if (canManageReportOrder)
			menuItems.add(getString(R.string.portfolio_manage_report_order));

		// Staff entries, with the teacher logbook also gated by the customer's learning-log
		// setting.
		if (loginUser.canManagePortfolio()) {
			menuItems.add(getString(R.string.portfolio_view_student_records));
			if(info.displayStudentLearningLogs)
				menuItems.add(getString(R.string.portfolio_teacher_view_learning_logbook));
		}

		if (isApprovalTeacher)
			menuItems.add(getString(R.string.portfolio_approve_student_records));

		PortfolioManager.fetchPages(new AppManager.CompletionCallback() {
			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If pages cannot be fetched, the list shows the fixed entries only.
						listView.setAdapter(new PortfolioMainAdapter(countedRecord));
					}
				});
			}

			@Override
			public void onSuccess() {
				// Assigned on the callback's thread before the UI update is posted. The click
				// handler's page offset depends on this list.
				pages = PortfolioPages.findAllPages();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty page list leaves only the fixed entries.
						if (pages.size() > 0) {

							for (int i = 0; i < pages.size(); i++) {
								PortfolioPages pages2 = pages.get(i);
								menuItems.add(pages2.getPageTitle());
							}
						}
						listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
						// This adapter is the one the list keeps, so the approval badge shows the
						// pending count.
						listView.setAdapter(new PortfolioMainAdapter(countedRecord));
					}
				});
			}
		});
	}
}
