/*
 * Shows the messages of one message type for one user, read from a local store. Each row shows a
 * title, a date, an optional sender name, a bookmark star, an unread red dot and a reply-status
 * badge. LoadMessagesTask does the loading: its background step can merge server JSON into the
 * store, then picks a query by sortType and by whether the combined list across the default user
 * and related users applies. Its UI step publishes the result into messageList and refreshes the
 * adapter, which reads the ID lists the task filled. Reloads run on resume and on broadcasts
 * received while resumed; a swipe starts SyncService.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class MessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Its messageTypeID filters every query; set in onActivityCreated from the "MessageType"
     * argument.
     */
    public MessageTypes messageType;
    /**
     * The user whose messages are listed, from the "USER" argument; when it equals defaultUser and
     * related users exist, the combined multi-user mode applies.
     */
    public AppUser appUser;
    public AppUser defaultUser;
    public List<Messages> messageList;
    public String searchKey;
    /**
     * Messages not yet replied across the combined users, filled only in combined mode; the
     * adapter shows the not-replied badge for any ID in it.
     */
    public List noReplyMessageIDs;
    /**
     * Unread messages across the combined users; in combined mode the adapter shows the red dot
     * from this list instead of message.isRead.
     */
    public List notReadMessageIDs;
    /**
     * Marked IDs joined with ", " for the single-user marked sort; reset to empty at the start of
     * each single-user load so appends from an earlier load don't carry over.
     */
    public String tempMessageIdMarked = "";
    /**
     * "replied", "notreplied" and "marked" pick those queries; any other value lists all messages.
     * Defaults to "all" when the argument is absent.
     */
    public String sortType;
    /**
     * IDs of marked messages; the adapter shows the star for a row whose messageID is in it.
     */
    public ArrayList tempMessageID;
    public CustomerInfo customerInfo;
    public List<AppUser> relatedUsers;
    public List<MessageMarked> allMessageMarked;

    // Holder for a list item view, to make the code cleaner.
    public static class ViewHolder {
        public TextView title;
        public TextView date;
        public TextView senderName;
        public ImageView redDot;
        public ImageView arrow;
        public TextView warningText;
        public TextView star;
    }

    /**
     * True while a swipe-started sync is pending; it suppresses the progress indicator in
     * onPreExecute and stops a repeated swipe from starting another sync.
     */
    public boolean isReloading = false;
    // The swipe refresh layout widget
    public SwipeRefreshLayout swipeLayout;
    public ListView listView;
    public LinearLayout emptyLayout;

    /**
     * Reloads on every push action, but on a data action only when the UPDATED_MESSAGES extra
     * equals that same key. Registered in onResume and unregistered in onPause, so it fires only
     * while the fragment is resumed.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                new LoadMessagesTask().execute();
            } else if (intent.getAction().equals("hk.schoolink.network.data.action")) {
                String messagesKey = intent.getStringExtra("UPDATED_MESSAGES");
                if (messagesKey != null && messagesKey.equals("UPDATED_MESSAGES")) {
                    new LoadMessagesTask().execute();
                }
            }
        }
    };

    @Deprecated
    public void updateMessages() {
        APIHttpClient.FutureCallback callback = new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onGetData(int statusCode, Object data) {
                JsonObject jsonObject = (JsonObject)data;
                new LoadMessagesTask().execute(jsonObject);
            }
        };
        WeakHashMap<String, String> parameters = new WeakHashMap<>();
        parameters.put("userID", Integer.toString(appUser.userID));
        parameters.put("messageTypeID", Integer.toString(messageType.messageTypeID));
        APIHttpClient.post("/api/getMessageList", parameters, callback);
    }

    /**
     * AsyncTask instances run once, so every reload creates a new task.
     */
    public class LoadMessagesTask extends AsyncTask<JsonObject, Void, Void> {
        /**
         * Built off the UI thread and given to messageList only in onPostExecute, so the adapter
         * never reads a list that is half built.
         */
        public List<Messages> messages;

        @Override
        public void onPreExecute() {
            if (!isReloading)
                showProgress();
        }

        @Override
        public Void doInBackground(JsonObject... jsonObject) {
            // JSON is optional; the receiver, onResume and swipe paths pass nothing, so only the
            // local query runs.
            if (jsonObject != null && jsonObject.length > 0) {
                // Only a non-empty array under "data" is merged into the store for appUser.
                if (jsonObject[0].get("data").isJsonArray()) {
                    JsonArray messagesUpdate = jsonObject[0].get("data").getAsJsonArray();
                    if (messagesUpdate.size() > 0) {
                        Messages.handleMultipleMessages(appUser.userID, messagesUpdate);
                    }
                }
            }

            if (sortType != null) {
                // The combined-mode test, the same as checkAppListTrue except that it reads
                // related users from AppUser again instead of the cached relatedUsers.
                if (customerInfo.appMessageListDisplay && defaultUser.userID == appUser.userID && AppUser.getRelatedUsers().size() > 0) {
                    // Comma-joined user IDs for the multi-user queries, e.g. appUser 5 with
                    // related users 7 and 9 gives "5,7,9".
                    String userIds = Integer.toString(appUser.userID);

                    // Cleared before refilling so stars from the previous load don't persist.
                    tempMessageID.clear();

                    //for the unread (when open the message detail)
                    notReadMessageIDs.clear();

                    //get all the ids of relative users
                    for (int i = 0; i < relatedUsers.size(); i++) {
                        userIds += "," + relatedUsers.get(i).userID;
                    }

                    //get all the marked ids of everyone
                    allMessageMarked = MessageMarked.getAllListDisplayMessageMarked(messageType.messageTypeID, userIds);

                    //set id to tempmessageid
                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        tempMessageID.add(allMessageMarked.get(i).messageID);
                    }

                    String noReplyMessageIds = "";
                    // noReplyMessageIDs is created in onActivityCreated; emptying it first keeps
                    // IDs from an earlier load out of the badges.
                    if (noReplyMessageIDs != null && noReplyMessageIDs.size() > 0) {
                        noReplyMessageIDs.clear();
                    }

                    // Messages grouped by messageID; each ID goes into noReplyMessageIDs and into
                    // a comma string with no spaces, e.g. 12 and 15 give "12,15".
                    List<Messages> listMessagesNotReplied = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID, userIds), searchKey).orderBy("replyTime ASC").groupBy("messageID").execute();
                    for (int i = 0; i < listMessagesNotReplied.size(); i++) {
                        noReplyMessageIDs.add(listMessagesNotReplied.get(i).messageID);
                        if (i == 0) {
                            noReplyMessageIds += listMessagesNotReplied.get(i).messageID;
                        }
                        else {
                            noReplyMessageIds += "," + listMessagesNotReplied.get(i).messageID;
                        }
                    }
                    List<Messages> listMessagesNotRead = Messages.getUnreadMessage(messageType.messageTypeID, userIds);
                    for (int i = 0; i < listMessagesNotRead.size(); i++) {
                        notReadMessageIDs.add(listMessagesNotRead.get(i).messageID);
                    }

                    // The replied query also receives the not-replied ID string built above, so
                    // that string must be complete before these branches run.
                    if (sortType.equals("replied")) {
                        this.messages = Messages.getMessagesFromRepliedMessageNotIn(Messages.getByUserIDs(messageType.messageTypeID, userIds), searchKey, noReplyMessageIds).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("notreplied")) {
                        this.messages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserIDs(messageType.messageTypeID, userIds), searchKey).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("marked")) {
                        String tempMessageIdMarked2 = "";
                        // Joins with ", " and leaves the separator off the last ID, e.g. 3 and 8
                        // give "3, 8".
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                tempMessageIdMarked2 += allMessageMarked.get(i).messageID;
                            } else {
                                tempMessageIdMarked2 += allMessageMarked.get(i).messageID + ", ";
                            }
                        }
                        // With no marked messages the result is an empty list and no message query
                        // runs.
                        if (allMessageMarked.size() > 0) {
                            this.messages = Messages.getMessagesFromMarkedMessage(Messages.getByUserIDs(messageType.messageTypeID, userIds), tempMessageIdMarked2, searchKey).orderBy("replyTime ASC").groupBy("messageID").orderBy("sentTime DESC").execute();
                        } else {
                            this.messages = new ArrayList<>();
                        }
                    } else {
                        // Newest sentTime first; among equal sent times, rows whose replyTime is
                        // null come first.
                        this.messages = Messages.getMessagesFromMessageType(Messages.getByUserIDs(messageType.messageTypeID, userIds), searchKey).groupBy("messageID").orderBy("sentTime DESC, (replyTime IS NULL) DESC").execute();
                    }
                } else {
                    // Single-user mode: every query is scoped to appUser alone, and the
                    // combined-mode ID lists are not refreshed.
                    tempMessageIdMarked = "";
                    tempMessageID.clear();

                    allMessageMarked = MessageMarked.getAllMessageMarked(messageType.messageTypeID, appUser.userID);
                    for (int i = 0; i < allMessageMarked.size(); i++) {
                        tempMessageID.add(allMessageMarked.get(i).messageID);
                    }

                    if (sortType.equals("replied")) {
                        this.messages = Messages.getMessagesFromRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("notreplied")) {
                        this.messages = Messages.getMessagesFromNotRepliedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    } else if (sortType.equals("marked")) {
                        for (int i = 0; i < allMessageMarked.size(); i++) {
                            if (allMessageMarked.size() - 1 == i) {
                                tempMessageIdMarked += allMessageMarked.get(i).messageID;
                            } else {
                                tempMessageIdMarked += allMessageMarked.get(i).messageID + ", ";
                            }
                        }
                        if (allMessageMarked.size() > 0) {
                            this.messages = Messages.getMessagesFromMarkedMessage(Messages.getByUserID(messageType.messageTypeID, appUser.userID), tempMessageIdMarked, searchKey).orderBy("sentTime DESC").execute();
                        } else {
                            this.messages = new ArrayList<>();
                        }
                    } else {
                        this.messages = Messages.getMessagesFromMessageType(Messages.getByUserID(messageType.messageTypeID, appUser.userID), searchKey).orderBy("sentTime DESC").execute();
                    }
                }
            }

            // The result travels in the messages field, not through the return value.
            return null;
        }

        // can use UI thread here
        @Override
        public void onPostExecute(Void res) {
            // The adapter reads messageList on every getCount and getView call, so this assignment
            // is what the refreshed list shows.
            messageList = messages;
            isReloading = false;
            // listView uses emptyLayout as its empty view, so this text shows when no rows exist.
            if (messageList.size() == 0) {
                ((TextView)emptyLayout.findViewById(R.id.emptyText)).setText(R.string.no_data);
            }
            // The adapter set in onActivityCreated is reused; a new one is created only if none is
            // attached.
            if (listView.getAdapter() != null)
                ((MessagesAdapter)listView.getAdapter()).notifyDataSetChanged();
            else
                listView.setAdapter(new MessagesAdapter());
            // Ends the swipe spinner and the progress indicator whichever path started the load.
            swipeLayout.setRefreshing(false);
            hideProgress();
        }
    }

    /**
     * Resets the swipe state without loading anything, unlike onPostExecute.
     */
    public void hideRefreshing() {
        swipeLayout.setRefreshing(false);
        isReloading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hk.schoolink.push.action");
        intentFilter.addAction("hk.schoolink.network.data.action");
        getActivity().registerReceiver(receiver, intentFilter);

        setTitle(messageType.getName());
        setSubTitle(null);

        // onItemClick disables the list when it opens another screen; returning here turns taps
        // back on.
        listView.setEnabled(true);

        new LoadMessagesTask().execute();
        setHasOptionsMenu(true);
        showWatermark("message_list");
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView)view.findViewById(android.R.id.list);
        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        emptyLayout = (LinearLayout)view.findViewById(android.R.id.empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getResources();
        Bundle args = getArguments();
        int messageTypeID = args.getInt("MessageType");
        messageType = MessageTypes.findMessageType(messageTypeID);
        appUser = AppUser.findUser(args.getInt("USER"));
        sortType = args.getString("SortType", "all");
        defaultUser = AppUser.getDefaultUser();
        customerInfo = CustomerInfo.getDefaultCustomer(getContext());
        relatedUsers = AppUser.getRelatedUsers();
        noReplyMessageIDs = new ArrayList();
        notReadMessageIDs = new ArrayList();
        tempMessageID = new ArrayList();
        // messageList is still null here, so getCount returns 0 until the first load finishes.
        listView.setAdapter(new MessagesAdapter());
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe while a sync is pending does nothing; isReloading stays true until
                // onPostExecute or hideRefreshing clears it.
                if (!isReloading) {
                    isReloading = true;
                    getContext().startService(new Intent(getContext(), SyncService.class));
                }
            }
        });
        isReloading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is attached later by the fragment machinery.
        return inflater.inflate(R.layout.list_messages, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("searchKey", searchKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so broadcasts stop once the fragment is paused.
        getActivity().unregisterReceiver(receiver);
        hideProgress();
        setHasOptionsMenu(false);
    }

    /**
     * Draws each message row from messageList and the ID lists the last load filled.
     */
    public class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messageList != null ? messageList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the message; callers read the message from messageList
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView;
            if (convertView == null) {
                // Create holder for better performance
                rowView = getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_messages, parent, false);
                holder = new ViewHolder();
                holder.redDot = (ImageView)rowView.findViewById(R.id.redDot);
                holder.arrow = (ImageView)rowView.findViewById(R.id.arrow);
                holder.warningText = (TextView)rowView.findViewById(R.id.warningText);
                holder.title = (TextView)rowView.findViewById(android.R.id.text1);
                holder.date = (TextView)rowView.findViewById(R.id.listItemDate);
                holder.senderName = (TextView)rowView.findViewById(R.id.senderName);
                holder.star = rowView.findViewById(R.id.star);
                rowView.setTag(holder);
            }
            else {
                rowView = convertView;
                holder = (ViewHolder)rowView.getTag();
            }


            // Resets the arrow first, since a recycled row may still show a badge from another
            // message.
            UIHelpers.setArrowStyle(holder.arrow, getContext());

            Messages message = messageList.get(position);
            holder.title.setText(message.getTitle());
            holder.date.setText(message.getSentTime());

            // The colour is set only when the star is shown; an empty text hides it.
            if (tempMessageID.contains(message.messageID)) {
                holder.star.setText(getString(R.string.bookmark_active));
                holder.star.setTextColor(Color.parseColor("#ffb31a"));
            } else {
                holder.star.setText("");
            }


            if (messageType.showSenderName) {
                holder.senderName.setVisibility(View.VISIBLE);
                holder.senderName.setText(message.getSenderName());
            }
            else {
                holder.senderName.setVisibility(View.GONE);
            }
            // In combined mode the red dot follows notReadMessageIDs; otherwise it follows
            // message.isRead.
            if (checkAppListTrue()) {
                if (notReadMessageIDs != null && notReadMessageIDs.size() > 0 && notReadMessageIDs.contains(message.messageID)) {
                    holder.redDot.setVisibility(View.VISIBLE);
                } else {
                    holder.redDot.setVisibility(View.GONE);
                }
            } else {
                if (message.isRead) {
                    holder.redDot.setVisibility(View.GONE);
                } else {
                    holder.redDot.setVisibility(View.VISIBLE);
                }
            }
            // Cleared on every bind; only the not-yet-actually-expired branch below shows it
            // again.
            holder.warningText.setText("");
            holder.warningText.setVisibility(View.GONE);
            // A badge replaces the arrow only for messages with reply fields or a simple reply
            // that the default user may reply to.
            if ((message.hasReplyFields() || message.isSimpleReply) && defaultUser.canReplyMessage(message.messageTypeID)) {
                // 4dp padding on all sides of the badge.
                int data = UIHelpers.dpToPixels(getContext(), 4);
                BadgeDrawable.Builder builder = new BadgeDrawable.Builder();
                builder.type(BadgeDrawable.TYPE_ONLY_ONE_TEXT);
                float padding = data;
                builder.padding(padding, padding, padding, padding, padding);
                builder.cornerRadius(UIHelpers.dpToPixels(getContext(), 6));
                builder.textSize(UIHelpers.spToPixels(getContext(), 16));
                // Replied and not listed as unreplied: an editable message gets a grey "editable"
                // badge, otherwise an arrow-coloured "replied" badge, both with white text.
                if ((message.hasUserReplies() || message.hasSimpleReplied()) && !noReplyMessageIDs.contains(message.messageID)) {
                    builder.textColor(-1);
                    if (message.isEditable()) {
                        builder.badgeColor(ContextCompat.getColor(getContext(), R.color.black50PercentColor));
                        String str = getString(R.string.message_item_editable);
                        builder.text1(str);
                    } else {
                        int arrColor = UIHelpers.getArrowColor(getContext());
                        builder.badgeColor(arrColor);
                        String str = getString(R.string.message_item_replied);
                        builder.text1(str);
                    }
                } else if (!message.hasUserReplies() && !message.hasSimpleReplied() || noReplyMessageIDs.contains(message.messageID)) {
                    // An actually expired message gets the expired badge; otherwise a red
                    // not-replied badge is drawn, plus a warning when isExpired is true without
                    // the actual date having passed.
                    if (message.isActualExpired()) {
                        builder.badgeColor(-1973791);
                        builder.textColor(-1);
                        String str = getString(R.string.message_expired);
                        builder.text1(str);
                    } else {
                        builder.badgeColor(-65536);
                        builder.textColor(-1);
                        String str = getString(R.string.message_item_not_replied);
                        builder.text1(str);
                        if (message.isExpired()) {
                            holder.warningText.setText(R.string.message_expired_not_actual_date);
                            holder.warningText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Badge rows get a 30dp-high arrow view; the colour filter is cleared so the arrow
                // tint doesn't recolour the badge.
                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 30);
                holder.arrow.clearColorFilter();
                holder.arrow.setImageDrawable(builder.build());
                holder.arrow.setLayoutParams(params);
            } else {
                // Plain rows restore the 20dp arrow, and the tint is applied again after the image
                // changes.
                ViewGroup.LayoutParams params = holder.arrow.getLayoutParams();
                params.height = UIHelpers.dpToPixels(getContext(), 20);
                holder.arrow.setImageResource(R.drawable.arrow_mask);
                holder.arrow.setLayoutParams(params);
                UIHelpers.setArrowStyle(holder.arrow, getContext());
            }

            return rowView;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (i < messageList.size()) {
            Messages message = messageList.get(i);
            Bundle bundle = new Bundle();
            bundle.putInt("Message", message.messageID);
            if (checkAppListTrue() && message.countRecipients() > 1) {
                bundle.putString("MessageName", message.getTitle());
                bundle.putInt("MessageType", message.messageTypeID);
                Fragment fragment = new ParentSelectMessageShowUserFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
            } else {
                bundle.putInt("USER", message.userID);
                Fragment detailFragment;
                if (message.isFlexibleReply)
                {
                    detailFragment = new FlexibleMessageDetailFragment();
                } else {
                    detailFragment = new MessageDetailFragment();
                }

                detailFragment.setArguments(bundle);
                pushFragment(detailFragment);
            }
            // Blocks a second tap from pushing another screen; onResume enables the list again.
            listView.setEnabled(false);
        }
    }

    /**
     * Lets other code start a reload without reaching into the task class.
     */
    public void callLoadMessagesTask() {
        new LoadMessagesTask().execute();
    }

    public boolean checkAppListTrue() {
        // Uses the relatedUsers cached in onActivityCreated; the background task reads related
        // users from AppUser again.
        return customerInfo.appMessageListDisplay && defaultUser.userID == appUser.userID && relatedUsers.size() > 0;
    }

    public int getUserID() {
        // Returns -1 when appUser is not set yet, i.e. before onActivityCreated.
        if (appUser != null) {
            return appUser.userID;
        }
        return -1;
    }

    public void setSearchKey(String key) {
        // Takes effect only on the next load, since every query reads searchKey when it runs.
        searchKey = key;
    }
}
