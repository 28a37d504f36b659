package hk.ralteto.schoolinkdev.fragments.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * The messages of one type ("MessageType") for one user ("USER") as tabs of message lists: all
 * messages, then not replied and replied ones when the default user may reply to the type, then
 * the marked ones. The search box in the action bar filters every tab.
 */
public class MessageListTabFragment extends BaseFragment {

    public MessageTypes messageType;
    public AppUser appUser;
    public ViewPager pager;
    public PagerSlidingTabStrip tabs;
    public SortTypePagerAdapter pageAdapter;
    /**
     * Parallel lists: the "SortType" argument of each tab and the title shown for it.
     */
    public ArrayList<String> sortTypes = new ArrayList<>();
    public ArrayList<Integer> sortTitles = new ArrayList<>();
    /**
     * The latest search text; null until the first search.
     */
    public String searchKey;

    public class SortTypePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages now instantiated, keyed by position. search() reaches only these; pages made later
         * get searchKey in instantiateItem.
         */
        public SparseArrayCompat<MessageListFragment> pages = new SparseArrayCompat<>();

        public SortTypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The tab count follows sortTypes: two without the reply right (all, marked), four
            // with it.
            return sortTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(sortTitles.get(position));
        }

        /**
         * Called only for a position that has no fragment yet; each page gets the type, the user
         * and its sort key as arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("MessageType", messageType.messageTypeID);
            args.putInt("USER", appUser.userID);
            args.putString("SortType", sortTypes.get(position));
            MessageListFragment fragment = new MessageListFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MessageListFragment fragment = (MessageListFragment) super.instantiateItem(container, position);
            // A page made after a search starts with the same search key.
            fragment.setSearchKey(searchKey);
            // Kept in pages so that search() can reach this page.
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super.destroyItem so search() never reaches a page that is being
            // destroyed.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_tab, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // messageType and appUser are used later without null checks, so both IDs in the arguments
        // must exist.
        messageType = MessageTypes.findMessageType(args.getInt("MessageType"));
        appUser = AppUser.findUser(args.getInt("USER"));

        // The child fragment manager is used because the pages are nested in this fragment.
        pageAdapter = new SortTypePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
        // loadTabs runs after the adapter and the strip are attached, since it notifies both.
        loadTabs();

        // A type behind a password asks for it when the list is first opened; MainActivity asks
        // again whenever the app comes back to this screen.
        if (savedInstanceState == null && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
            showPasswordInputDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(messageType.getName());
        // The options menu is on only while this screen is resumed; onPause turns it off again.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The search item belongs to this screen only.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_list, menu);
        MenuItem searchItem = menu.findItem(R.id.message_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                searchView.clearFocus();
                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change searches, so each live tab reloads on each keystroke.
                search(newText);
                return false;
            }
        });
    }

    /**
     * Filters every tab with the key; an empty key shows all messages again.
     */
    public void search(String key) {
        searchKey = key;
        for (int i = 0; i < pageAdapter.pages.size(); i++) {
            MessageListFragment page = pageAdapter.pages.valueAt(i);
            page.setSearchKey(key);
            // Each page reloads its list with the new key.
            page.callLoadMessagesTask();
        }
    }

    public MessageTypes getMessageType() {
        return messageType;
    }

    /**
     * Builds the tabs from the default user's reply right on this type, then refreshes the tab
     * titles; pages already shown keep their lists.
     */
    public void loadTabs() {
        sortTypes.clear();
        sortTitles.clear();
        sortTypes.add("all");
        sortTitles.add(R.string.message_item_all);
        if (AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
            sortTypes.add("notreplied");
            sortTitles.add(R.string.message_item_not_replied);
            sortTypes.add("replied");
            sortTitles.add(R.string.message_item_replied);
        }
        sortTypes.add("marked");
        sortTitles.add(R.string.message_item_marked);
        // Both the adapter and the strip are notified, so the pages and the tab titles match the
        // new lists.
        pageAdapter.notifyDataSetChanged();
        tabs.notifyDataSetChanged();
    }

    public void showPasswordInputDialog() {
        showPasswordInputDialog(this);
    }

    /**
     * The message password prompt of a message screen; cancelling it leaves the messages for the
     * landing screen.
     */
    public static void showPasswordInputDialog(final BaseFragment fragment) {
        // run and onValidated are empty; only cancelling has an effect here.
        UIHelpers.MessageListTabInputPasswordInterface listener = new UIHelpers.MessageListTabInputPasswordInterface() {
            @Override
            public void run() {

            }

            @Override
            public void onValidated(JsonElement response) {

            }

            @Override
            public void onCancel(Dialog dialog) {
                // The dialog is dismissed first so it does not stay over the landing screen.
                dialog.dismiss();
                fragment.goToLanding();
            }
        };
        UIHelpers.showMessageListTabPasswordInputDialog(fragment.getActivity(), listener);
    }
}
