/*
 * Shows one student's portfolio activities for one school year as a list of section headers, each
 * followed by that section's activity records. Loading starts in onResume. It requests the
 * activities first, then the sections, and then builds the flat items list on the UI thread.
 * PortfolioListAdapter renders items as either header rows or record rows. Tapping a record opens
 * PortfolioEditRequest with the record's fields copied into string arguments. The fragment also
 * keeps the section list and mainSectionID, which the adapter reads to decide on approval badges
 * and service-hour totals.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class PortfolioListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public PortfolioYear portfolioYear;
    /**
     * Refilled with a fresh list on each onResume and filled by the activities callback.
     * onItemClick and the row builder read it afterwards.
     */
    public List<PortfolioRecord> records;
    /**
     * Refilled with a fresh list after the activities arrive. The adapter scans it on every record
     * row to decide whether badges are shown.
     */
    public List<PortfolioSection> sections;
    /**
     * Set to the sectionID of the first section with isStudentUpload == 1. If no section has that
     * flag, it keeps its earlier value, which is 0 on first load. It is passed on to the edit
     * screen and drives the approval-badge check.
     */
    public int mainSectionID;
    public PortfolioListAdapter adapter = null;
    public ListView listView;
    /**
     * Copied from the customer's portfolio settings in onActivityCreated. Header rows show a
     * service-hour total only when this flag and the header's selected flag are both true.
     */
    public boolean showServiceHours = false;

    public AppUser user;

    /**
     * Holds the views of one row while getView fills it. A new holder is made for every call and
     * is not stored on the view.
     */
    public static class ViewHolder
    {
        public RelativeLayout container;
        public TextView titleView;
        public TextView subtitleView;
        public BadgeView badgeView;
    }

    /**
     * Packs the year and user as Serializable arguments under "year" and "appUser".
     * onActivityCreated reads them back under the same keys.
     */
    public static PortfolioListFragment newInstance(PortfolioYear portfolioYear, AppUser user) {
        Bundle args = new Bundle();
        args.putSerializable("year", portfolioYear);
        args.putSerializable("appUser", user);

        PortfolioListFragment fragment = new PortfolioListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A "userID" argument takes precedence over "appUser". With no arguments at all, the
        // default user is used and portfolioYear stays null, which onResume dereferences when it
        // requests activities.
        if (getArguments() != null) {
            portfolioYear = (PortfolioYear) getArguments().getSerializable("year");

            if (getArguments().containsKey("userID")) {
                user = AppUser.findUser(getArguments().getInt("userID"));
            } else if (getArguments().containsKey("appUser")) {
                user = (AppUser) getArguments().getSerializable("appUser");
            }

        } else {
            user = AppUser.getDefaultUser();
        }

        // The adapter is created here rather than in onCreateView. This relies on listView already
        // being set, because onCreateView runs before onActivityCreated.
        adapter = new PortfolioListAdapter();
        listView.setAdapter(adapter);

        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());
        PortfolioSettings settings = PortfolioSettings.findByCustomer(customer.customerID);
        showServiceHours = settings.serviceHourStatsShowToStudentsInApp;
    }

    public ArrayList<PortfolioObject> items = new ArrayList<PortfolioObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating without a parent means layout params from the XML root are not applied. The
        // list must use the android.R.id.list id for findViewById to find it.
        View view = inflater.inflate(R.layout.list_common_no_padding, null);

        listView = view.findViewById(android.R.id.list);

        listView.setOnItemClickListener((AdapterView.OnItemClickListener)this);
        // An empty StateListDrawable replaces the default selector, so tapped rows show no
        // highlight.
        listView.setSelector(new StateListDrawable());

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Matches the tapped row's sortOrder against each record's activityID. Every matching
        // record pushes its own PortfolioEditRequest, because the loop does not stop after the
        // first match.
        if (adapter.getItemViewType(position) == 0) {
            final PortfolioObject obj = items.get(position);

            for (int i = 0; i < records.size(); i++)
            {
                if (obj.sortOrder == records.get(i).activityID)
                {
                    final PortfolioRecord record = records.get(i);
                    Bundle args = new Bundle();
                    // The edit screen receives every value as a String. Numbers are converted with
                    // string concatenation, so a null activityName, for example, is stored as null
                    // and not as the text "null".
                    args.putString("activityID", "" + record.activityID);
                    args.putString("sectionID", "" + record.sectionID);
                    args.putString("activityName", record.activityName);
                    args.putString("activityNameChi", record.activityNameChi);
                    args.putString("activityDescription", record.activityDescription);
                    args.putString("activityDescriptionChi", record.activityDescriptionChi);
                    args.putString("prizeNameEng", record.prizeNameEng);
                    args.putString("prizeNameChi", record.prizeNameChi);
                    args.putString("location", record.location);
                    args.putString("startYear", "" + record.startYear);
                    // endDate and serviceHours are only added when present. The receiver must
                    // treat a missing key as "no value".
                    if (record.endDate != null) {
                        args.putString("endDate", record.endDate.toString());
                    }

                    args.putString("endYear", "" + record.endYear);
                    if (record.serviceHours != null) {
                        args.putString("serviceHours", record.serviceHours.toString());
                    }
                    args.putString("roleID", "" + record.roleID);
                    args.putString("approvalTeacherID", "" + record.approvalTeacherID);
                    args.putString("approvalStatus", record.approvalStatus);
                    args.putString("organization", record.organization);
                    args.putString("mainSectionID", "" + mainSectionID);

                    // The attachments are copied into a new list that is always present. A record
                    // with no attachments therefore yields an empty list, not a missing key.
                    ArrayList<String> attachments = new ArrayList<>();
                    if (record.attachments != null) {
                        attachments.addAll(record.attachments);
                    }
                    args.putStringArrayList("attachments", attachments);

                    Fragment activityFragment = new PortfolioEditRequest();
                    activityFragment.setArguments(args);
                    pushFragment(activityFragment);

                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the rows and refreshes the list before reloading, so stale rows are not shown
        // while the requests are running.
        items.clear();
        adapter.notifyDataSetChanged();

        final PortfolioListFragment fragment = this;

        showProgress(false);

        // A new list is created on every resume, so records from an earlier load are not appended
        // to the new ones.
        records = new ArrayList<>();
        PortfolioManager.getActivities(user.userID, portfolioYear.startYear, new AppManager.GetJsonCallback() {
            @Override
            public void onData(JsonElement json) {
                System.out.println(json);

                JsonArray json_arr = json.getAsJsonArray();

                // Each array element is parsed into a PortfolioRecord in server order. That order
                // is kept within each section when rows are built.
                for (int i = 0; i < json_arr.size(); i++)
                {
                    JsonObject obj = json_arr.get(i).getAsJsonObject();

                    PortfolioRecord record = APIHttpClient.parseObject(obj, PortfolioRecord.class);

                    records.add(record);
                }

                // Sections are fetched only after activities arrive, because building the rows
                // needs both lists. If either request fails, the progress indicator is hidden and no
                // rows are added.
                fragment.sections = new ArrayList<>();
                PortfolioManager.getSections(new AppManager.GetJsonCallback() {
                    @Override
                    public void onError(Exception ex) {
                        fragment.hideProgress();
                    }

                    @Override
                    public void onData(JsonElement json) {

                        if (json != null) {
                            JsonArray json_arr = json.getAsJsonArray();

                            for (int i = 0; i < json_arr.size(); i++) {
                                JsonObject obj = json_arr.get(i).getAsJsonObject();

                                PortfolioSection section = APIHttpClient.parseObject(obj, PortfolioSection.class);

                                fragment.sections.add(section);
                            }


                            // A second pass re-parses the JSON only to find the student-upload
                            // section. break keeps the first match when several sections carry the
                            // flag.
                            for (int i = 0; i < json_arr.size(); i++) {
                                JsonObject obj = json_arr.get(i).getAsJsonObject();

                                PortfolioSection section = APIHttpClient.parseObject(obj, PortfolioSection.class);
                                if (section.isStudentUpload == 1) {
                                    mainSectionID = section.sectionID;
                                    break;
                                }
                            }

                            // Rows are built on the UI thread because items backs the adapter, and
                            // it must only change on the thread that calls notifyDataSetChanged.
                            fragment.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    fragment.hideProgress();
                                    // Builds a flat list with one header (type 1) per section and
                                    // that section's records (type 0) after it. For example,
                                    // sections A(3) and B(5) with records r1(5), r2(3) and r3(5)
                                    // give [A, r2, B, r1, r3]. A record whose sectionID matches no
                                    // section gets no row.
                                    for (int i = 0; i < fragment.sections.size(); i++) {
                                        PortfolioSection section = fragment.sections.get(i);

                                        PortfolioObject section_obj = new PortfolioObject(1, section.sectionID, -1, section.getName(), "");

                                        // Marks headers of sections that allow student-entered
                                        // hours. getView only shows a total under headers marked
                                        // this way.
                                        if (section.allowStudentInputHours == 1) {
                                            section_obj.selected = true;
                                        }

                                        fragment.items.add(section_obj);

                                        for (int k = 0; k < records.size(); k++) {
                                            PortfolioRecord record = records.get(k);

                                            if (section.sectionID == record.sectionID) {

                                                PortfolioObject record_obj = new PortfolioObject(0, record.sectionID, record.activityID, record.getName(), record.approvalStatus);
                                                // Only approved records count towards the hours
                                                // total. Pending, rejected and other records score
                                                // 0.0, and an approved record with no serviceHours
                                                // also counts as 0.0.
                                                if (record.approvalStatus.equals("approved")) {
                                                    double score = 0.0;
                                                    if (record.serviceHours != null) {
                                                        score = record.serviceHours.doubleValue();
                                                    }
                                                    record_obj.score = score;
                                                } else {
                                                    record_obj.score = 0.0;
                                                }

                                                fragment.items.add(record_obj);
                                            }
                                        }
                                    }

                                    fragment.adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });

            }

            @Override
            public void onError(Exception ex) {
                fragment.hideProgress();
            }
        });
    }

    public class PortfolioListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is ignored and a new row is inflated every time. This also avoids
            // reusing a header view for a record row or the reverse.
            View view = convertView;

            LayoutInflater inflater = getActivity().getLayoutInflater();

            PortfolioObject item = items.get(position);

            ViewHolder vh = new ViewHolder();

            switch (item.objectId)
            {
                case 0:
                {
                    view = inflater.inflate(R.layout.portfolio_listview_item, parent, false);
                    vh.titleView = (TextView) view.findViewById(R.id.recordTitle);
                    vh.container = (RelativeLayout) view.findViewById(R.id.listitem_container);

                    // The badge is attached to the row's container and starts with white text. The
                    // switch below overrides the colours when it shows the badge.
                    vh.badgeView = new BadgeView(application, vh.container);
                    vh.badgeView.setTextColor(Color.WHITE);
                    break;
                }
                case 1:
                {
                    view = inflater.inflate(R.layout.portfolio_listview_header, parent, false);
                    vh.titleView = (TextView) view.findViewById(R.id.sectionTitle);

                    vh.subtitleView = (TextView) view.findViewById(R.id.recordSubTitle);
                    // The subtitle starts hidden and is only shown further down, for headers that
                    // display a service-hour total.
                    vh.subtitleView.setVisibility(View.GONE);
                    break;
                }
            }

            if (item.objectId == 0) {

                boolean needApproval = false;
                // Approval badges depend on whether the student-upload section (mainSectionID)
                // needs approval, not on the row's own section. So either every record row gets a
                // status badge or none does.
                for (int i = 0; i < sections.size(); i++) {
                    PortfolioSection section = sections.get(i);
                    if (section.sectionID == mainSectionID && section.needApproval == 1) {
                        needApproval = true;
                        break;
                    }
                }

                if (needApproval) {

                    // For record rows, description holds the approval status that was passed in
                    // when the row was built.
                    final String approvalStatus = item.description;

                    switch (approvalStatus) {
                        // "rejected" shares the pending badge text and colours with
                        // "pendingApproval".
                        case "pendingApproval":
                        case "rejected": {
                            // Pending approval
                            vh.badgeView.setBadgeBackgroundColor(UIHelpers.getColorFromString("#FCE0DF"));
                            vh.badgeView.setText(getString(R.string.portfolio_pending_approval));
                            vh.badgeView.setTextColor(UIHelpers.getColorFromString("#F36C68"));

                            vh.badgeView.show();
                        }
                        break;

                        case "approved": {
                            // Approved
                            vh.badgeView.setBadgeBackgroundColor(UIHelpers.getColorFromString("#DDF5F1"));
                            vh.badgeView.setText(getString(R.string.portfolio_approved));
                            vh.badgeView.setTextColor(UIHelpers.getColorFromString("#48A091"));

                            vh.badgeView.show();
                        }
                        break;

                        // Any other status, such as an empty one, shows no badge.
                        default:
                            vh.badgeView.hide();
                            break;
                    }
                } else
                {
                    vh.badgeView.hide();
                }

            }
            vh.titleView.setText(item.title);

            if (item.objectId == 1) {
                if (item.selected && showServiceHours) {
                    // Sum the service hours of the records below this header
                    double score = 0.0;
                    // Sums the scores of the rows after this header up to the next header or the
                    // end of the list. For example, a header at position 2 followed by approved
                    // records scoring 1.5 and 2.0 shows a total of 3.5.
                    for (int i = position + 1; i < items.size(); i++) {
                        PortfolioObject r_obj = items.get(i);
                        if (r_obj.objectId == 1) {
                            break;
                        } else {
                            score += r_obj.score;
                        }
                    }

                    // The total is a double, so the string resource must use a floating-point
                    // format specifier for String.format to accept it.
                    String scoreText = String.format(getString(R.string.portfolio_total_service_hours), score);
                    vh.subtitleView.setText(scoreText);
                    vh.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    vh.subtitleView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

}
