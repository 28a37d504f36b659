package hk.ralteto.schoolinkdev.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages landing screen: one tab per user (related users, then the default user), each
 * listing the message types that user can read, with the unread count on the tab.
 */
public class MainFragment extends BaseUserTabFragment {

    /**
     * One user's message types ("USER" argument); a type with unread messages shows the red dot,
     * and a tap opens that type's message lists.
     */
    public static class MessageTypesFragment extends BaseCommonListFragment {
        public AppUser user;
        public List<MessageTypes> messageTypes = new ArrayList<>();
        public MessageTypesAdapter adapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The arguments must be set. getInt gives 0 when "USER" is missing.
            user = AppUser.findUser(getArguments().getInt("USER"));
            adapter = new MessageTypesAdapter();
            listView.setAdapter(adapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloaded on every resume, so the types and red dots are current after returning from
            // a message list.
            loadMessageTypes();
        }

        /**
         * The default user reads the types of its own user type. A related user's tab shows the
         * types that allow reading a child's messages, from either user's type.
         */
        public void loadMessageTypes() {
            // Cleared first, so a reload never doubles the list, even when no types qualify.
            messageTypes.clear();
            AppUser defaultUser = AppUser.getDefaultUser();
            // A user that was not found leaves userType null, and then no types load.
            AppUserTypes userType = user == null ? null : user.getUserType();
            // The type lists go straight into SQL IN lists, so an empty list reads no types.
            if (hasMessageTypes(userType)) {
                // user is not null here, since its type passed hasMessageTypes. With no default
                // user, the tab's own type is used.
                if (defaultUser == null || defaultUser.userID == user.userID) {
                    messageTypes.addAll(MessageTypes.getAllMessageTypesByUserType(userType));
                } else {
                    AppUserTypes defaultType = defaultUser.getUserType();
                    // The default user's type is used when it has types; otherwise the tab user's
                    // type stands in for both.
                    messageTypes.addAll(MessageTypes.getAllMessageTypesByRelatedUserType(hasMessageTypes(defaultType) ? defaultType : userType, userType));
                }
            }
            // Notified even when the list came out empty, so stale rows disappear.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle args = new Bundle();
            args.putInt("MessageType", messageTypes.get(position).messageTypeID);
            // user must be set here; the tab was built for it.
            args.putInt("USER", user.userID);
            Fragment fragment = new MessageListTabFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
        }

        public class MessageTypesAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return messageTypes.size();
            }

            @Override
            public Object getItem(int position) {
                return messageTypes.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflated rows are reused; every field is set below, so nothing from a
                    // recycled row stays.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_reddot_arrow, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
                ImageView redDot = (ImageView) convertView.findViewById(R.id.redDot);
                UIHelpers.setArrowStyle(arrow, getContext());

                MessageTypes type = messageTypes.get(position);
                title.setText(type.getName());
                // This runs one unread-count query per row on every bind. INVISIBLE keeps the
                // dot's space, so the titles stay aligned.
                redDot.setVisibility(Messages.countUnreadMessage(type.messageTypeID, user.userID) > 0 ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        }
    }

    /**
     * False for a null type, a null list or an empty list.
     */
    public static boolean hasMessageTypes(AppUserTypes userType) {
        return userType != null && userType.messageTypes != null && !userType.messageTypes.isEmpty();
    }

    /**
     * Shows the count on a tab view, or hides the badge at zero. The badge is made once per tab
     * view and kept in the tags of both the view and the frame the badge puts around it, so a
     * later refresh finds it through either.
     */
    public static void showTabBadge(Context context, View tabView, int count) {
        if (tabView == null) {
            return;
        }
        // The tag must be unused or already hold this badge; any other tag fails the cast.
        BadgeView badge = (BadgeView) tabView.getTag();
        if (badge == null) {
            badge = new BadgeView(context, tabView);
            badge.setBadgeBackgroundColor(Color.RED);
            badge.setTextColor(Color.WHITE);
            tabView.setTag(badge);
            ((View) badge.getParent()).setTag(badge);
        }
        // Zero and negative counts both hide the badge.
        if (count > 0) {
            badge.setText(Integer.toString(count));
            badge.show();
        } else {
            badge.hide();
        }
    }

    @Override
    public Fragment onCreateFragment() {
        return new MessageTypesFragment();
    }

    @Override
    public void onPreUserTab() {
    }

    @Override
    public void onPostUserTab() {
        // The messages and chat tabs of the activity show the new unread totals too.
        UIHelpers.updateTabBadges(getActivity());
    }

    @Override
    public void onUpdateUserTab(LinearLayout linearLayout, View view, AppUser appUser) {
        // A user without message types gets no badge, whatever its unread count.
        showTabBadge(getContext(), view, hasMessageTypes(appUser.getUserType()) ? Messages.countAllUnreadMessage(appUser) : 0);
    }

    @Override
    public void onResumePageItem(Fragment fragment) {
        // A page that is not resumed yet loads its types when it resumes.
        if (fragment.isResumed()) {
            ((MessageTypesFragment) fragment).loadMessageTypes();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the default landing the activity's messages and chat tabs are shown with this screen.
        if (isDefaultLanding()) {
            showTab();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden under the same condition under which onResume showed it.
        if (isDefaultLanding()) {
            hideTab();
        }
    }

    /** After a logout no customer stands, and the logout clears the tabs itself. */
    public boolean isDefaultLanding() {
        CustomerInfo customer = application.getCustomer();
        return customer != null && customer.isDefaultLandingPage();
    }
}
