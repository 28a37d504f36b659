/*
 * Shows, for one message, the users who hold a copy of it, marks unread copies with a red dot and
 * shows a reply-status badge, then opens the detail screen for the user tapped. onCreateView
 * inflates the layout and finds the list, which onActivityCreated later needs. onActivityCreated
 * reads the arguments, keeps each related user (the default user included) for whom
 * Messages.checkMessageWithUser returns more than zero, and attaches UserAdapter. The adapter and
 * the click handler both index usersWithMessages, and both look up each user's copy of the message
 * with Messages.findMessage at the time it is needed. onResume sets the title and rebinds the
 * rows.
 */
package hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

public class ParentSelectMessageShowUserFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public ListView listView;
    /**
     * Read from the "Message" argument. Each user's copy is found by pairing this id with that
     * user's userID.
     */
    public int messageId;
    public MessageTypes messageType;
    public String messageName;
    public List<AppUser> relatedUsers;
    /**
     * Backs both the adapter positions and the click positions. Order follows relatedUsers, so the
     * default user comes last.
     */
    public List<AppUser> usersWithMessages;
    public AppUser defaultUser;
    public List<Messages> messages;


    public UserAdapter adapter;
    /**
     * Stored as the row's tag, so a recycled row reuses its looked-up views instead of calling
     * findViewById again.
     */
    public static class ViewHolder{
        public TextView titleText;
        public ImageView arrowView;
        public ImageView redDotView;
    }
    /**
     * Right padding for the title in pixels: 100dp when a badge is shown and 10dp beside the plain
     * arrow. At density 2.0 these are 200px and 20px.
     */
    public float badgePadding;
    public float labelPadding;


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        messageId = bundle.getInt("Message");
        messageName = bundle.getString("MessageName");
        messageType = MessageTypes.findMessageType(bundle.getInt("MessageType"));
        usersWithMessages = new ArrayList<>();
        defaultUser = AppUser.getDefaultUser();
        relatedUsers = AppUser.getRelatedUsers();
        // Appended so the default user is also checked for a copy of the message below.
        relatedUsers.add(defaultUser);
        messages = new ArrayList<>();
        Resources r = getResources();
        // applyDimension turns dp into pixels using the display density, so 100dp at density 3.0
        // becomes 300px.
        badgePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
        labelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        for(int i = 0; i < relatedUsers.size(); i++){
            if(Messages.checkMessageWithUser(relatedUsers.get(i).userID, messageId)>0){
                usersWithMessages.add(relatedUsers.get(i));
            }
        }
        // listView is assigned in onCreateView, which the fragment lifecycle calls before
        // onActivityCreated.
        listView.setOnItemClickListener(this);
        adapter = new UserAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);
        listView = view.findViewById(android.R.id.list);

        return view;
    }

    public class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return usersWithMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return usersWithMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id. No stable ids are used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its views are cached only when there is no recycled row to
            // reuse.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_reddot_arrow, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleText = convertView.findViewById(android.R.id.text1);
                viewHolder.arrowView = convertView.findViewById(R.id.arrow);
                viewHolder.redDotView = convertView.findViewById(R.id.redDot);
                convertView.setBackgroundResource(R.drawable.listitem_background);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Applied on every bind. The badge branch below clears the colour filter again, and
            // the arrow branch applies it again after restoring the arrow image.
            UIHelpers.setArrowStyle(viewHolder.arrowView, getContext());

            AppUser user = usersWithMessages.get(position);
            // message is dereferenced below without a null check, so findMessage must return a
            // copy for every user kept in usersWithMessages.
            Messages message = Messages.findMessage(messageId, usersWithMessages.get(position).userID);
            // Every call to getView appends here, including rebinds on scroll and on
            // notifyDataSetChanged.
            messages.add(message);

            if(user!=null){
                viewHolder.titleText.setText(user.getName());
                if(message.isRead) {
                    viewHolder.redDotView.setVisibility(View.GONE);
                }else {
                    viewHolder.redDotView.setVisibility(View.VISIBLE);
                }
            }

            // A badge replaces the arrow only when the message takes replies and the default user
            // may reply to its type. The check uses defaultUser even when the row belongs to
            // another user.
            if((message.hasReplyFields() || message.isSimpleReply) && defaultUser.canReplyMessage(message.messageTypeID)) {
                // Replace the arrow with a status badge for messages that can be replied to
                int size = UIHelpers.dpToPixels(getContext(), 4);
                BadgeDrawable.Builder b = new BadgeDrawable.Builder();
                b.type(BadgeDrawable.TYPE_ONLY_ONE_TEXT).padding(size, size, size, size, size);
                b.cornerRadius(UIHelpers.dpToPixels(getContext(), 6));
                b.textSize(UIHelpers.spToPixels(getContext(), 16));

                // Once a reply exists, an editable reply shows a grey "editable" label and a fixed
                // one shows a "replied" label in the arrow colour.
                if (message.hasUserReplies() || message.hasSimpleReplied()) {
                    b.textColor(Color.WHITE);
                    if (message.isEditable()) {
                        b.badgeColor(ContextCompat.getColor(getContext(), R.color.black50PercentColor));
                        String editable = getString(R.string.message_item_editable);
                        b.text1(editable);
                    } else {
                        b.badgeColor(UIHelpers.getArrowColor(getContext()));
                        String replied = getString(R.string.message_item_replied);
                        b.text1(replied);
                    }
                } else if (!message.hasUserReplies() && !message.hasSimpleReplied()) {
                    if (message.isActualExpired()) {
                        b.badgeColor(0xFFe1e1e1);
                        b.textColor(Color.WHITE);
                        String expired = getString(R.string.message_expired);
                        b.text1(expired);
                    }else {
                        b.badgeColor(Color.RED);
                        b.textColor(Color.WHITE);
                        String notReplied = getString(R.string.message_item_not_replied);
                        b.text1(notReplied);
                    }
                }

                BadgeDrawable badge = b.build();
                // The badge row is 30dp tall, against 20dp for the arrow. The title gets the wider
                // right padding so its text stays clear of the badge.
                ViewGroup.LayoutParams params = viewHolder.arrowView.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 30);
                viewHolder.arrowView.clearColorFilter();
                viewHolder.arrowView.setImageDrawable(badge);
                viewHolder.arrowView.setLayoutParams(params);
                viewHolder.titleText.setPadding(0, 0, (int)badgePadding, 0);
            }else{
                // The arrow image and height are restored here because a recycled row may still
                // carry a badge from an earlier bind.
                ViewGroup.LayoutParams params = viewHolder.arrowView.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 20);
                viewHolder.arrowView.setImageResource(R.drawable.arrow_mask);
                viewHolder.arrowView.setLayoutParams(params);
                UIHelpers.setArrowStyle(viewHolder.arrowView, getContext());
                viewHolder.titleText.setPadding(0, 0, (int)labelPadding, 0);
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        // A tap acts only if the user is in a freshly fetched related-user list or has the default
        // user's ID.
        if(AppUser.getRelatedUsers().contains(usersWithMessages.get(position)) || defaultUser.userID == usersWithMessages.get(position).userID) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            // The detail screen receives the message id under "Message" and the chosen user's ID
            // under "USER".
            bundle.putInt("Message", messageId);
            bundle.putInt("USER", usersWithMessages.get(position).userID);
            // The detail screen is chosen from the clicked user's copy of the message.
            if(Messages.findMessage(messageId, usersWithMessages.get(position).userID).isFlexibleReply) {
                fragment = new FlexibleMessageDetailFragment();
            }else {
                fragment = new MessageDetailFragment();
            }
            fragment.setArguments(bundle);
            pushFragment(fragment);
        }
    }

    /**
     * The callback passed here returns to MainFragment when the dialog is cancelled.
     */
    public void showPasswordInputDialog() {
        UIHelpers.showMessageListTabPasswordInputDialog(getActivity(), new MessagePasswordPromptCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(messageName);
        // The rows are rebound and findMessage runs again, so changes made on the detail screen,
        // such as read or reply status, are shown.
        adapter.notifyDataSetChanged();

    }


}
