/*
 * Lists chat groups, one row each, showing the group picture, name, a preview of the last message,
 * its time and an unread-count badge. The constructor loads the groups once from
 * ChatGroups.getAllGroups, and rows show that snapshot until the groups field is replaced. Each
 * getView call queries the last message and the unread count for its group again. Rows are
 * recycled through a ViewHolder kept as the view's tag, and the badge view is built once per
 * inflated row.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.emoji2.widget.EmojiTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

public class ChatGroupListAdapter extends BaseAdapter {
    public List<ChatGroups> groups;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public Activity m_activity;
    public DisplayImageOptions displayOptions;

    public static class ViewHolder {
        public BadgeView badge;
        public View badgeContainer;
        public EmojiTextView groupTitle;
        public EmojiTextView messageTitle;
        public TextView messageTime;
        public CircleImageView profileImage;
        public View separator;
    }

    public ChatGroupListAdapter(Activity activity) {
        this.m_activity = activity;
        this.groups = ChatGroups.getAllGroups();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnFail(R.drawable.default_profile);
        // Group pictures are cached both in memory and on disk.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        this.displayOptions = builder.build();
    }

    public int getCount() {
        return this.groups.size();
    }

    public Object getItem(int position) {
        return this.groups.get(position);
    }

    public long getItemId(int position) {
        // Row ids are group ids, so an id stays with its group even if the list order changes.
        return (long) ((ChatGroups) this.groups.get(position)).groupID;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CharSequence messagePreview;
        ViewHolder holder;
        ChatGroups g = (ChatGroups) this.groups.get(position);
        // Looked up on every bind, before the row view is created or reused.
        ChatMessages chatMessage = ChatMessages.getGroupLastMessage(g.groupID);
        if (convertView == null) {
            convertView = this.m_activity.getLayoutInflater().inflate(R.layout.listitem_chat_list, parent, false);
            holder = new ViewHolder();
            holder.profileImage = (CircleImageView) convertView.findViewById(R.id.profileImage);
            holder.groupTitle = (EmojiTextView) convertView.findViewById(R.id.groupTitle);
            holder.messageTitle = (EmojiTextView) convertView.findViewById(R.id.messageTitle);
            holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
            holder.separator = convertView.findViewById(R.id.separator);
            holder.badgeContainer = convertView.findViewById(R.id.badgeViewContainer);
            // The BadgeView attaches to the container view, and the holder keeps it so recycled
            // rows reuse the same badge.
            holder.badge = new BadgeView(this.m_activity, holder.badgeContainer);
            holder.badge.setBadgeBackgroundColor(-65536);
            holder.badge.setTextColor(-1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (g.groupImage == null || g.groupImage.isEmpty()) {
            holder.profileImage.setImageResource(R.drawable.default_profile);
        } else {
            this.imageLoader.displayImage(CloudFrontHelper.getResourceUrl(this.m_activity, g.groupImage), holder.profileImage, this.displayOptions);
        }
        holder.groupTitle.setText(g.groupName);
        // The separator is hidden only on the last row; with 5 groups, row 4 has none.
        if (position == getCount() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
        if (chatMessage != null) {
            ChatUsers user = chatMessage.getUser();
            // A known sender gives a preview such as "Name: text"; otherwise only the message
            // preview is shown.
            if (user != null) {
                messagePreview = user.getName() + ": " + chatMessage.getPreviewMessage(this.m_activity);
            } else {
                messagePreview = chatMessage.getPreviewMessage(this.m_activity);
            }
            holder.messageTitle.setText(messagePreview);
        } else {
            // Setting null clears text left over from the recycled row's previous group.
            holder.messageTitle.setText(null);
        }
        holder.messageTime.setText(g.lastMessageTimeDisplay());
        int unreadCount = ChatMessages.countUnread(g.groupID);
        if (unreadCount > 0) {
            // Adding "" turns the count into text, so 3 unread messages show "3".
            holder.badge.setText(unreadCount + "");
            holder.badge.setGravity(17);
            holder.badge.show();
        } else {
            // Hidden when the count is zero so a recycled row does not keep an old badge.
            holder.badge.hide();
        }
        return convertView;
    }
}
