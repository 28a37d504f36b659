/*
 * Shows one pager page per user, with a sliding tab strip above it, for subclasses that supply
 * each page's fragment and decorate the tabs. onCreateView inflates the pager and tabs, and
 * onActivityCreated picks the user to start on from the arguments or from saved preferences, then
 * binds the adapter to a shared user list. Each onResume reloads that list on the UI thread, then
 * refreshes the pager and the tabs in that order. The adapter reads the same list through a weak
 * reference, so refreshUsers fills it in place rather than replacing it.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserTabFragment extends BaseFragment {

    public static final String START_USER_ID = "start_user_id";
    public UserTabPagerAdapter pageAdapter;
    public ViewPager pager;
    public PagerSlidingTabStrip tabs;
    public List<AppUser> userList;
    public AppUser defaultUser;
    /**
     * User id to jump to on the next refreshTabs; -1 means no selection is pending, and
     * refreshTabs resets it to -1 once it has selected a page.
     */
    public int startPageUserID = -1;

    public static class UserTabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each page position to its live fragment; instantiateItem adds entries and
         * destroyItem removes them, so refreshPager and getItemPosition can look pages up.
         */
        public SparseArrayCompat<Fragment> fragments = new SparseArrayCompat<Fragment>();
        public WeakReference<BaseUserTabFragment> parentFragment;
        /**
         * These references are read through get() without null checks, so the parent fragment must
         * keep holding the list and the default user while the adapter is in use.
         */
        public WeakReference<List<AppUser>> userListRef;
        public WeakReference<AppUser> defaultUserRef;

        public UserTabPagerAdapter(FragmentManager fm, BaseUserTabFragment parentFragment, List<AppUser> userList, AppUser defaultUser) {

            super(fm);
            this.parentFragment = new WeakReference<>(parentFragment);
            this.userListRef = new WeakReference<>(userList);
            this.defaultUserRef = new WeakReference<>(defaultUser);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return userListRef.get().size();
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            // The user id stored here is what getItemPosition later compares against the list.
            args.putInt("USER", userListRef.get().get(position).userID);
            Fragment fragment = parentFragment.get().onCreateFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // A page is kept only if it is tracked and the user now at its position has the same
            // id; otherwise POSITION_NONE makes notifyDataSetChanged rebuild it. Example: the list
            // [A, B] becomes [B]; the page at position 0 holds A's id but position 0 now holds B,
            // so that page is recreated.
            int index = fragments.indexOfValue((Fragment) object);
            Bundle args = ((Fragment) object).getArguments();
            if (index >= 0 && args != null) {
                int position = fragments.keyAt(index);
                List<AppUser> users = userListRef.get();
                // The size check covers a list that shrank since the page was created.
                if (position < users.size() && users.get(position).userID == args.getInt("USER")) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppUser appUser = userListRef.get().get(position);

            // When the default user asks for types in tabs, every other user's name gets the
            // default user's type name appended; the default user's own tab shows only the name.
            if (defaultUserRef.get().showTypeInUserTab() && defaultUserRef.get().userID != appUser.userID) {
                return appUser.getName() + defaultUserRef.get().getUserType().getName();
            }

            return userListRef.get().get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a restored fragment without calling getItem, so
            // recording it here tracks both new and restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments.put(position, fragment);
            return fragment;
        }
    }

    public abstract Fragment onCreateFragment();
    public abstract void onPreUserTab();
    public abstract void onPostUserTab();
    public abstract void onUpdateUserTab(LinearLayout linearLayout, View view, AppUser appUser);
    public abstract void onResumePageItem(Fragment fragment);

    public void loadUsers() {
        // Users are refreshed first because the pager count and the tab loop both read the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUsers();
                BaseUserTabFragment.this.refreshPager();
                refreshTabs();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        enableSlidingMenu();

        if (getArguments() != null) {
            startPageUserID = getArguments().getInt(START_USER_ID);
        } else {
            // With nothing saved this is 0, so no page is selected unless a user has that id.
            startPageUserID = PreferenceHelper.getSharedPreferences(getContext()).getInt("selected-user-id", 0);
        }

        defaultUser = AppUser.getDefaultUser();

        userList = new ArrayList<>();

        pageAdapter = new UserTabPagerAdapter(getChildFragmentManager(), this, userList, defaultUser);
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_tab, null);
        pager = (ViewPager) view.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (userList.size() > 0) {
            // The current pager index is also the index into userList, so this saves the visible
            // page's user for the next start.
            startPageUserID = userList.get(pager.getCurrentItem()).userID;
            PreferenceHelper.getSharedPreferences(getContext()).edit().putInt("selected-user-id", startPageUserID).apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (CustomerHelper.isCircularEnabled(getContext())) {
            setTitle(R.string.menu_circular_and_messages);
        } else {
            setTitle(R.string.main_fragment_title);
        }

        loadUsers();
    }

    public void refreshPager() {
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
            // The lookup runs after notifyDataSetChanged so that it finds the fragment now at the
            // current position.
            Fragment fragment = pageAdapter.fragments.get(pager.getCurrentItem());
            if (fragment != null) {
                onResumePageItem(fragment);
            }
        }
    }

    public void refreshTabs() {
        // Tab i in this row is passed along with user i, which relies on refreshUsers having
        // rebuilt the tabs from the same list.
        LinearLayout tabLayout = (LinearLayout) tabs.getChildAt(0);
        int selectedIndex = -1;
        onPreUserTab();

        for (int i = 0; i < userList.size(); i++) {
            onUpdateUserTab(tabLayout, tabLayout.getChildAt(i), userList.get(i));

            // Only the first matching user is selected. Example: startPageUserID 7 with ids [3, 7,
            // 9] gives index 1.
            if (selectedIndex == -1 & startPageUserID != -1 && userList.get(i).userID == startPageUserID) {
                selectedIndex = i;
            }
        }

        if (selectedIndex != -1) {
            pager.setCurrentItem(selectedIndex);
            // Clearing the id stops later refreshes from pulling the pager back to this page.
            startPageUserID = -1;
        }

        onPostUserTab();
    }

    public void refreshUsers() {
        userList.clear();
        userList.addAll(AppUser.getRelatedUsers());
        // The default user's tab always comes last, unless that user hides its tab.
        if (defaultUser != null && !defaultUser.hideUserTab()) {
            userList.add(defaultUser);
        }

        // An empty list leaves the pager with no pages, so the user is shown an account error
        // dialog.
        if (userList.size() == 0) {
            UIHelpers.showMessageDialog(getActivity(), R.string.main_fragment_account_error_title, R.string.main_fragment_account_error_message, null);
        }

        if (tabs != null) {
            tabs.notifyDataSetChanged();
        }
    }
}
