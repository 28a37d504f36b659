/*
 * Lists the chat groups held in the local ChatGroups store, optionally filtered by a search query.
 * The list is refreshed whenever the store may have changed, and reloadChatGroups is the single
 * refresh path. It runs on start, after each of the three ChatManager loads whether they succeed
 * or fail, on a chat push broadcast, and on every search change. The push receiver and the options
 * menu are switched on in onResume and off in onPause. Tapping a group opens ChatMessageFragment,
 * and the add item opens ModifyChatGroupFragment.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.Arrays;
import java.util.List;

public class ChatListFragment extends BaseListFragment {
    public ChatGroupListAdapter groupAdapter;
    /**
     * A null or empty query means no filter. The value survives menu recreation, so
     * onCreateOptionsMenu can reopen the search with it.
     */
    public String searchQuery;

    public AppUser currentUser;
    /**
     * Each matching broadcast rebuilds the list from the store.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.chat.push.action")) {
                ChatListFragment.this.reloadChatGroups();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.currentUser = AppUser.getDefaultUser();
        this.groupAdapter = new ChatGroupListAdapter(getActivity());
        setListAdapter(this.groupAdapter);
        // Shows the groups already stored before any of the network loads below finish.
        reloadChatGroups();
        // The three loads run independently and may finish in any order. Each one calls
        // reloadChatGroups on success and on failure, so after every completion the list shows
        // whatever has been stored so far.
        ChatManager.loadChatInfo(this.currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                ChatListFragment.this.reloadChatGroups();
            }

            @Override
            public void onFailure() {
                ChatListFragment.this.reloadChatGroups();
            }
        });
        ChatManager.loadChatGroups(this.currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                ChatListFragment.this.reloadChatGroups();
            }

            @Override
            public void onFailure() {
                ChatListFragment.this.reloadChatGroups();
            }
        });
        ChatManager.syncChatMessages(this.currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                ChatListFragment.this.reloadChatGroups();
            }

            @Override
            public void onFailure() {
                ChatListFragment.this.reloadChatGroups();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // This is null when the current user has no chat user record, and the check below then
        // treats the user as not an admin.
        ChatUsers user = ChatUsers.findUser(this.currentUser.userID);
        menuInflater.inflate(R.menu.chat_list, menu);
        MenuItem findItem = menu.findItem(R.id.add_chat_group);
        MenuItem findItem2 = menu.findItem(R.id.message_search);
        DrawableCompat.setTint(findItem.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        DrawableCompat.setTint(findItem2.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        // Only admins may create groups, unless the school allows everyone to
        if ((user == null || !user.isAdmin) && !app.getCustomer().allowCreateGroup) {
            findItem.setVisible(false);
        } else {
            findItem.setVisible(true);
        }
        // Closing the search clears the query and reloads, which brings back every group. Both
        // callbacks return true so the item is allowed to expand and collapse.
        findItem2.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ChatListFragment.this.searchQuery = null;
                ChatListFragment.this.reloadChatGroups();
                return true;
            }
        });
        final SearchView searchView = (SearchView) findItem2.getActionView();
        // Submitting and typing both store the query and filter at once. Returning false leaves
        // SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ChatListFragment.this.searchQuery = query;
                searchView.clearFocus();
                ChatListFragment.this.reloadChatGroups();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ChatListFragment.this.searchQuery = newText;
                ChatListFragment.this.reloadChatGroups();
                return false;
            }
        });
        // search_src_text is the id of the text field inside the AppCompat SearchView, tinted here
        // to match the action bar.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        try {
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_hintcolor));
            searchAutoComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        searchAutoComplete.setCursorVisible(true);
        // When the menu is rebuilt with a query still set, the search is reopened and the query
        // resubmitted, which runs the filter again.
        if (this.searchQuery != null && this.searchQuery.length() > 0) {
            findItem2.expandActionView();
            searchView.setQuery(this.searchQuery, true);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        Bundle args = new Bundle();
        // Position indexes groupAdapter.groups, the list the adapter is showing. The chosen group
        // is passed as a serializable argument under "chatGroup".
        args.putSerializable("chatGroup", (ChatGroups) this.groupAdapter.groups.get(position));
        Fragment fragment = new ChatMessageFragment();
        fragment.setArguments(args);
        ((BaseActionBarActivity) getActivity()).pushContent(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.add_chat_group) {
            return super.onOptionsItemSelected(item);
        }
        ((BaseActionBarActivity) getActivity()).pushContent(ModifyChatGroupFragment.newInstance(null));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with setHasOptionsMenu(true) in onResume, so the menu only appears while the
        // fragment is in the foreground.
        setHasOptionsMenu(false);
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered, and that exception is ignored here.
            getActivity().unregisterReceiver(this.pushReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        // Tabs are hidden here and shown again in onResume only when the customer's
        // isDefaultLandingPage is true.
        if (this.app.getCustomer() != null && this.app.getCustomer().isDefaultLandingPage() && getActivity() != null) {
            ((BaseActionBarActivity) getActivity()).hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CustomerHelper.isCircularEnabled(getContext())) {
            setTitle(R.string.menu_circular_and_messages);
        } else {
            setTitle(R.string.menu_chat_messages);
        }
        setHasOptionsMenu(true);
        // The receiver is registered on each resume and removed on each pause, so pushes are
        // handled only while the fragment is in the foreground.
        getActivity().registerReceiver(this.pushReceiver, new IntentFilter("hk.schoolink.chat.push.action"));
        if (this.app.getCustomer().isDefaultLandingPage() && getActivity() != null) {
            ((BaseActionBarActivity) getActivity()).showTab();
        }
        AppSetting appSetting = AppSetting.defaultSetting();
        if (appSetting.showWatermarkInApp) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                String username = user.username.toUpperCase();
                // watermarkLocation is a comma-separated list, and "chat_list" must appear as an
                // exact item for watermarks to show here.
                List<String> watermarkLocation = Arrays.asList(appSetting.watermarkLocation.split(","));
                if (watermarkLocation.contains("chat_list")) {
                    // Five rows of the user name, spread down the screen
                    for (int i = 0; i < 5; i++) {
                        ScreenWatermark screenWatermark = new ScreenWatermark(getActivity(), null, R.style.OverlayMessageDefaultStyle);
                        // The five rows get vertical positions 0.25, 0.40, 0.55, 0.70 and 0.85.
                        // Each is grey at alpha 40 out of 255, rotated 30 degrees, and repeats the
                        // upper-cased user name five times.
                        screenWatermark.setVerticalPosition(((float) i) * 0.15f + 0.25f);
                        screenWatermark.textColor = Color.argb(40, 128, 128, 128);
                        screenWatermark.textSize = 22;
                        screenWatermark.text = username + " " + username + " " + username + " " + username + " " + username;
                        screenWatermark.gravity = 49;
                        screenWatermark.rotation = 30.0f;
                        watermarks.add(screenWatermark);
                        screenWatermark.show();
                    }
                }
            }
        }
    }

    public void reloadChatGroups() {
        // The refresh is posted to the UI thread because it may be called from network callbacks
        // and from the receiver, and adapter changes belong on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatGroupListAdapter adapter = ChatListFragment.this.groupAdapter;
                // The query is read when the task runs, so the latest one is used even if several
                // reloads were queued.
                String query = ChatListFragment.this.searchQuery;
                // A non-empty query uses getAllGroups(query) and anything else returns every
                // group. The adapter's list is replaced, not edited.
                adapter.groups = query != null && !query.isEmpty() ? ChatGroups.getAllGroups(query) : ChatGroups.getAllGroups();
                adapter.notifyDataSetChanged();
                // Tab badges are refreshed on every reload together with the list.
                UIHelpers.updateTabBadges(ChatListFragment.this.getActivity());
            }
        });
    }
}
