package hk.ralteto.schoolinkdev.fragments.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * The messages of one type ("MessageType", from a home menu item) with one tab per user; each tab
 * is that user's message list and carries the user's unread count for the type.
 */
public class MessageTabFragment extends BaseUserTabFragment {

    public MessageTypes messageType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before super.onActivityCreated(), so messageType is set before the base class setup
        // runs.
        messageType = MessageTypes.findMessageType(getArguments().getInt("MessageType"));
        super.onActivityCreated(savedInstanceState);

        // The base adapter gives each page only "USER", so the pages get the type added to the
        // same arguments.
        pageAdapter = new UserTabPagerAdapter(getChildFragmentManager(), this, userList, defaultUser) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = super.getItem(position);
                // This changes the arguments Bundle of the page made by super; that page must
                // already have arguments.
                fragment.getArguments().putInt("MessageType", messageType.messageTypeID);
                return fragment;
            }
        };
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);

        // A type behind a password asks for it when first opened, as MessageListTabFragment does;
        // MainActivity asks again whenever the app comes back to this screen.
        if (savedInstanceState == null && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID)) {
            showPasswordInputDialog();
        }
    }

    public void showPasswordInputDialog() {
        MessageListTabFragment.showPasswordInputDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(messageType.getName());
    }

    @Override
    public Fragment onCreateFragment() {
        // Each user tab holds one message list.
        return new MessageListFragment();
    }

    @Override
    public void onPreUserTab() {
    }

    @Override
    public void onPostUserTab() {
    }

    @Override
    public void onUpdateUserTab(LinearLayout linearLayout, View view, AppUser appUser) {
        // The badge counts only this user's unread messages of this type.
        MainFragment.showTabBadge(getContext(), view, Messages.countUnreadMessage(messageType.messageTypeID, appUser.userID));
    }

    @Override
    public void onResumePageItem(Fragment fragment) {
        // A page that is not resumed yet loads its list when it resumes.
        if (fragment.isResumed()) {
            ((MessageListFragment) fragment).callLoadMessagesTask();
        }
    }
}
