/*
 * Shows one tab per portfolio year for a chosen user. onActivityCreated works out the user, shows
 * progress and asks PortfolioManager for the years. The callback fills portfolioYears, then on the
 * UI thread builds the adapter, binds the tab strip and picks the starting page. currentPosition
 * is shared between that callback and onPageSelected, so a page the user already picked is
 * restored instead of working out the default page again.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class PortfolioPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    public ViewPager pager;
    public CenterablePageSlidingTabStrip tabStrip;
    public AppUser selectedUser;
    public ArrayList<PortfolioYear> portfolioYears;
    /**
     * -1 means no page has been picked yet. onPageSelected overwrites it, and the load callback
     * reads it to choose between restoring a page and searching for the current year.
     */
    public int currentPosition = -1;
    public PortfolioListPageAdapter pageAdapter;

    public PortfolioPagerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The default user stays when there are no arguments or neither key is present. "userID"
        // is checked first, so it wins when both keys exist.
        this.selectedUser = AppUser.getDefaultUser();
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                this.selectedUser = AppUser.findUser(getArguments().getInt("userID"));
            } else if (getArguments().containsKey("appUser")) {
                this.selectedUser = (AppUser) getArguments().getSerializable("appUser");
            }
        }
        // A new list is made on each onActivityCreated, so a reload does not add years on top of
        // an earlier result.
        this.portfolioYears = new ArrayList<>();
        showProgress();
        PortfolioManager.getYears(this.selectedUser.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {
                // On failure the progress indicator is hidden but no adapter is set, so the
                // pager stays empty.
                ex.printStackTrace();
                PortfolioPagerFragment.this.hideProgress();
            }

            @Override
            public void onData(JsonElement json) {
                JsonArray array = json.getAsJsonArray();
                // The loop runs backwards, so the adapter's page 0 is the last element of the JSON
                // array; a response [A, B, C] gives pages C, B, A.
                for (int i = array.size() - 1; i >= 0; i--) {
                    PortfolioPagerFragment.this.portfolioYears.add(APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioYear.class));
                }
                // The list is complete before this runnable builds the adapter, so the adapter
                // never reads a half-filled list.
                PortfolioPagerFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PortfolioPagerFragment.this.hideProgress();
                        // The child fragment manager is used because the year pages are nested
                        // inside this fragment.
                        PortfolioPagerFragment.this.pageAdapter = PortfolioPagerFragment.this.new PortfolioListPageAdapter(PortfolioPagerFragment.this.getChildFragmentManager());
                        PortfolioPagerFragment.this.pager.setAdapter(PortfolioPagerFragment.this.pageAdapter);
                        PortfolioPagerFragment.this.tabStrip.setViewPager(PortfolioPagerFragment.this.pager);
                        if (PortfolioPagerFragment.this.currentPosition == -1) {
                            // Select the current year's page, or the last page if no year matches
                            for (int i = 0; i < PortfolioPagerFragment.this.portfolioYears.size(); i++) {
                                // The match is the startYear's decimal text against the device's
                                // current four-digit year, so a year matches only while the device
                                // clock is in that calendar year.
                                if (Integer.toString(PortfolioPagerFragment.this.portfolioYears.get(i).startYear).equals(new DateTime().toString("yyyy"))) {
                                    PortfolioPagerFragment.this.pager.setCurrentItem(i);
                                    PortfolioPagerFragment.this.currentPosition = i;
                                    // return ends the search at the first match, so a later
                                    // duplicate year is never selected.
                                    return;
                                } else if (i == PortfolioPagerFragment.this.portfolioYears.size() - 1) {
                                    // This is reached only at the last index when no earlier year
                                    // matched, so the pager opens on the final page;
                                    // currentPosition is not set on this path. With an empty list
                                    // the loop never runs.
                                    PortfolioPagerFragment.this.pager.setCurrentItem(i);
                                }
                            }
                            return;
                        }
                        // This restores the page recorded by onPageSelected during an earlier load
                        // of this fragment instance.
                        PortfolioPagerFragment.this.pager.setCurrentItem(PortfolioPagerFragment.this.currentPosition);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ids pager and tabs. Inflating with a null parent means the
        // container's layout params are not applied.
        View view = inflater.inflate(R.layout.fragment_attendance_pager, null);
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        // Registering here lets onPageSelected keep currentPosition up to date for the restore
        // branch above.
        this.pager.addOnPageChangeListener(this);
        this.tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);
        return view;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        this.currentPosition = arg0;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_list);
    }

    /**
     * Count, titles and pages all index the live portfolioYears list, so the list must not change
     * after setAdapter unless the adapter is notified.
     */
    public class PortfolioListPageAdapter extends FragmentStatePagerAdapter {
        public PortfolioListPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return PortfolioPagerFragment.this.portfolioYears.get(position).getName();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter can destroy pages and call getItem again, so each call
            // builds a fresh PortfolioListFragment for that year and selectedUser.
            return PortfolioListFragment.newInstance(PortfolioPagerFragment.this.portfolioYears.get(position), PortfolioPagerFragment.this.selectedUser);
        }

        @Override
        public int getCount() {
            return PortfolioPagerFragment.this.portfolioYears.size();
        }
    }
}
