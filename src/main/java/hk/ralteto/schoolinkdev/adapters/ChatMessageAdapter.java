package hk.ralteto.schoolinkdev.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.emoji2.widget.EmojiTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.List;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class ChatMessageAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    public BaseActionBarActivity activity;
    /**
     * Server messages loaded so far, growing by one page per successful loadMoreMessages call.
     */
    public List<ChatMessages> groupMessages;
    /**
     * Holds the page most recently fetched by loadMoreMessages before it is appended to
     * groupMessages.
     */
    public List<ChatMessages> pagedMessages;
    public List<LocalChatMessages> localMessages;
    public ChatGroups group;
    public AppUser user;
    /**
     * Keeps a reference to the copy dialog most recently shown by onLongClick.
     */
    public Dialog longClickDialog = null;
    /**
     * Offset passed to ChatMessages.getGroupMessagesPaging, advanced by 30 per appended page.
     */
    public int pageOffset = 0;
    public boolean loadingMore = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions imageOptions;

    /**
     * Loads the first server page at offset 0 and all local messages for the group. It builds
     * image options that cache in memory and on disk and honour EXIF orientation.
     */
    public ChatMessageAdapter(BaseActionBarActivity activity, AppUser user, ChatGroups group){
        this.activity = activity;
        this.group = group;
        this.groupMessages = ChatMessages.getGroupMessagesPaging(group.groupID, pageOffset);
        this.localMessages = LocalChatMessages.getGroupMessages(this.group.groupID);
        this.user = user;

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);

        imageOptions = builder.build();
    }


    /**
     * Opens an attachment through the activity. A remote message's path is resolved to a URL via
     * CloudFrontHelper, and a local message's path is used as is. Nothing opens unless both the
     * path and the file name end up non-null, so passing two nulls does nothing.
     */
    public void openAttachment(final ChatMessages chatMessage, final LocalChatMessages localChatMessage){
        String filePath = null;
        String fileName = null;

        if (chatMessage != null){
            filePath = CloudFrontHelper.getResourceUrl(activity,chatMessage.attachmentPath);
            fileName = chatMessage.attachmentName;
        }else if (localChatMessage != null){
            filePath = localChatMessage.attachmentPath;
            fileName = localChatMessage.attachmentName;
        }

        if (filePath != null && fileName != null) {

            activity.openFile(filePath,fileName,false);
        }
    }

    /**
     * Only fetches when pageOffset is at least 30. An empty page leaves the list, offset and
     * display untouched. A non-empty page is appended after existing messages, and the whole list
     * is redrawn.
     */
    public void loadMoreMessages(){
        if (pageOffset >= 30){
            pagedMessages = ChatMessages.getGroupMessagesPaging(group.groupID, pageOffset);
            if (pagedMessages.size() > 0){
                groupMessages.addAll(pagedMessages);
                pageOffset += 30;
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public int getItemCount() {
        // Total rows equal local plus server messages, matching the index split used everywhere
        // else.
        int messageCount = groupMessages.size();
        int localMessageCount = localMessages.size();
        return messageCount + localMessageCount;
    }

    @Override
    public int getItemViewType(int position) {
        int localMessagesSize = localMessages.size();

        if (position < localMessagesSize){
            return 0;
        }else{
            return (groupMessages.get(position - localMessagesSize).userID == user.userID) ? 0 : 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MessageViewHolder holder = (MessageViewHolder)viewHolder;

        // Gathers display fields from whichever list the position falls in. For local messages the
        // status string fills the time slot, and there is no ChatUsers, so no sender colour is
        // set.
        int localMessagesSize = localMessages.size();
        String message = null, imagePath = null, senderName = null, time = null, fileName = "";
        String thumbPath = "";// for remote attachment
        String messageType = null;
        ChatUsers chatUser = null;
        ChatMessages chatMessage = null;
        LocalChatMessages localChatMessage = null;

        if (position < localMessagesSize){
            localChatMessage = localMessages.get(position);
            message = localChatMessage.content;
            imagePath = localChatMessage.attachmentPath;
            senderName = localChatMessage.userName;
            time = localChatMessage.status;
            messageType = localChatMessage.attachmentType;
            // Leaves fileName as "" when the local attachment name is empty.
            if (!localChatMessage.attachmentName.equals("")){
                fileName = localChatMessage.attachmentName;
            }
        }else{
            chatMessage = groupMessages.get(position - localMessagesSize);
            chatUser = chatMessage.getUser();
            message = chatMessage.content;
            imagePath = chatMessage.attachmentPath;
            senderName = chatUser.getName();
            time = chatMessage.lastUpdateTimeDisplay();
            messageType = chatMessage.attachmentType;
            thumbPath = chatMessage.attachmentThumbPath;
            fileName = chatMessage.attachmentName;
        }

        boolean hasAttachment = false;
        // A non-null, non-empty attachment path is what makes the row show the image view.
        if (imagePath != null && !imagePath.isEmpty()) {
            hasAttachment = true;
            holder.imageView.setVisibility(View.VISIBLE);
        }

        if (hasAttachment) {

            // Falls back to guessing the MIME type from the path when the message carries none.
            if (messageType == null) {
                messageType = APIHelper.getMimeType(imagePath);
            }

            if (messageType != null && !messageType.isEmpty()) {

                if (messageType.startsWith("image")) {

                    holder.fileNameView.setVisibility(View.GONE);

                    // Remote images show their thumbnail URL, while local ones load the full file
                    // from disk.
                    if (chatMessage != null) {
                        this.imageLoader.displayImage(CloudFrontHelper.getResourceUrl(activity, thumbPath), holder.imageView, imageOptions);
                    } else {
                        this.imageLoader.displayImage("file://" + imagePath, holder.imageView, imageOptions);
                    }
                } else {

                    // Non-image attachments get a generic file icon and a clickable file-name
                    // label tagged with the position for onClick.
                    holder.imageView.setImageResource(R.drawable.ic_file);
                    holder.fileNameView.setTag(position);
                    holder.fileNameView.setOnClickListener(this);
                    holder.fileNameView.setVisibility(View.VISIBLE);

                    holder.fileNameView.setText(fileName);
                }
            }
        } else {
            holder.fileNameView.setVisibility(View.GONE);// no files
            holder.imageView.setVisibility(View.GONE);
        }

        // The image view is tagged and clickable on every row. onClick relies on this tag to find
        // the message again.
        holder.imageView.setTag(position);
        holder.imageView.setOnClickListener(this);

        holder.senderView.setText(senderName);


        // sender name colour derived from name length and user id
        if (chatUser != null) {
            // Sender colour comes from name length times userID. For example, "Amy" with userID 5
            // gives 15, so red is 15%32+128=143, green is 225%64+128=161, and blue is
            // 3375%48+128=143. For non-negative products each channel stays at 128 or above,
            // giving light tones.
            int colorNum = (senderName.length()) * (chatUser.userID);
            int Red = colorNum % 32 + 128;
            int Green = colorNum * colorNum % 64 + 128;
            int Blue = colorNum * colorNum * colorNum % 48 + 128;
            Integer color = Color.rgb(Red,Green,Blue);
            holder.senderView.setTextColor(color);
        }


        // Only rows with text are long-clickable. The tag lets onLongClick map the view back to a
        // server message.
        if (message != null && !message.isEmpty()) {
            holder.messageView.setOnLongClickListener(this);
            holder.messageView.setText(message);
            holder.messageView.setTag(position);
            holder.messageView.setVisibility(View.VISIBLE);
        } else {
            holder.messageView.setVisibility(View.GONE);
        }

        holder.timeView.setText(time);
    }

    @Override
    public void onClick(View view) {

        ChatMessages chatMessage = null;
        LocalChatMessages localChatMessage = null;
        String path = "";
        String name = "";
        String type = "";
        // Uses the view's position tag with the same local-first split as binding. A local
        // message's type is guessed from its path, and a server message uses its stored
        // attachmentType.
        if (((int)view.getTag()) < localMessages.size()){
            localChatMessage = localMessages.get((int)view.getTag());
            path = localChatMessage.attachmentPath;
            type = APIHelper.getMimeType(path);
            name = localChatMessage.attachmentName;
        }else{
            System.out.println("the view Tag: " + ((int)view.getTag()));
            int pos = ((int)view.getTag()) - localMessages.size();
            chatMessage = groupMessages.get(pos);
            path = chatMessage.attachmentPath;
            type = chatMessage.attachmentType;
            name = chatMessage.attachmentName;
        }


        // An image tap on an image attachment pushes ChatPhotoViewFragment with the URL and name
        // as arguments. Any other non-empty attachment is opened as a file instead.
        if (view.getId() == R.id.iv_image) {
            if (path != null && !path.isEmpty()) {
                if (type != null && type.startsWith("image")) {

                    Fragment fragment = new ChatPhotoViewFragment();
                    Bundle bundle = new Bundle();
                    if (chatMessage != null) {
                        bundle.putString("imageUrl", CloudFrontHelper.getResourceUrl(activity, path));
                    } else {
                        bundle.putString("imageUrl", "file://" + path);
                    }
                    bundle.putString("imageName", name);
                    fragment.setArguments(bundle);
                    activity.pushContent(fragment);
                }else{// not an image: open the file

                    if (((int)view.getTag()) < localMessages.size()){
                        openAttachment(null,localChatMessage);
                    }else{
                        openAttachment(chatMessage,null);
                    }
                }
            }
        }else if (view.getId() == R.id.file_name){
            if (((int)view.getTag()) < localMessages.size()){
                openAttachment(null,localChatMessage);
            }else{
                openAttachment(chatMessage,null);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType: 0 selects the current user's bubble layout, and
        // anything else selects the other-sender layout.
        switch (viewType) {
            case 0:
                return new MessageViewHolder(LayoutInflater.from(activity).inflate(R.layout.listitem_chat_message_mine, viewGroup, false));
            default:
                return new MessageViewHolder(LayoutInflater.from(activity).inflate(R.layout.listitem_chat_message_other, viewGroup, false));
        }
    }


    @Override
    public boolean onLongClick(View view) {
        System.out.println("the tag: "  + view.getTag());
        // Only text views of server messages get the dialog. Local messages are ignored, but the
        // long press is still consumed by returning true.
        if (view.getId() == R.id.tv_message && ((int)view.getTag()) >= localMessages.size()){
            final ChatMessages message = groupMessages.get(((int)view.getTag()) - localMessages.size());


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(R.array.on_message_long_click, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item

                    if (which == 0) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("copyMessage", message.content);
                        clipboard.setPrimaryClip(clip);
                    }
                }
                });
            longClickDialog = builder.create();
            longClickDialog.show();
        }
        return true;
    }


    /**
     * Caches the child views of one message row. Both inflated layouts must provide these ids, or
     * the fields stay null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public EmojiTextView messageView;
        public TextView senderView;
        public ImageView imageView;
        public TextView timeView;
        public TextView fileNameView;

        public MessageViewHolder(View itemView) {
            super(itemView);

            ChatMessageView chatMessageView = (ChatMessageView) itemView.findViewById(R.id.chatMessageView);
            senderView = (TextView) itemView.findViewById(R.id.tv_sender);
            messageView = (EmojiTextView)itemView.findViewById(R.id.tv_message);
            fileNameView = (TextView)itemView.findViewById(R.id.file_name);
            timeView = (TextView)itemView.findViewById(R.id.tv_time);
            imageView = (ImageView)itemView.findViewById(R.id.iv_image);
        }

    }
}
