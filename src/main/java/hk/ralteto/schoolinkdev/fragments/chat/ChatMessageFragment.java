/*
 * Shows one chat group's conversation, lets the user type a message or attach a file or image, and
 * keeps the list in step with the server. onCreate and onActivityCreated start loads through
 * ChatManager whose callbacks mark unread messages read and fill a ChatMessageAdapter holding two
 * lists, server messages in groupMessages and pending ones in localMessages, each with the newest
 * at index 0. A send saves a LocalChatMessages, shows it at once and posts it as multipart form
 * data; ReplaceSentMessageTask later swaps it for the server copy. Between onResume and onPause a
 * broadcast receiver adds incoming messages and resends pending ones on connectivity changes,
 * while ChatService runs for the group. Attaching goes dialog, optional storage permission,
 * picker, then onGetFile or onGetImage, which set attachmentPath for the next send.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.emoji2.widget.EmojiEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseRecyclerViewFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.CreateChatMessageHandler;
import hk.ralteto.schoolinkdev.managers.ChatGroupStatusHandler;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ChatMessageFragment extends BaseRecyclerViewFragment implements View.OnClickListener {
    public ChatMessageFragment() {
        // Unused receiver instance
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
    }

    /**
     * Signed-in user from AppUser.getDefaultUser(); its userID separates own messages from others'
     * and goes with every request.
     */
    public AppUser user;
    public ChatGroups chatGroup;
    public ImageView profileImage;
    public EmojiEditText messageField;
    public ImageView attachButton;
    public ImageView sendButton;
    public ImageView attachedImage;
    public TextView attachedName;
    /**
     * Path of the file chosen for the next message, or null when none; a send with empty text is
     * allowed only while this is set, and onClick resets it after queuing the message.
     */
    public String attachmentPath = null;
    public DisplayImageOptions imageOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Replaced on every setupAdapter call, so code must read it afresh instead of keeping a
     * reference; it stays null until the first setupAdapter runnable has run on the UI thread.
     */
    public ChatMessageAdapter adapter2;
    /**
     * Result of the any-file picker; a cancelled picker, or any code other than RESULT_OK, leaves
     * the current attachment as it was.
     */
    public ActivityResultLauncher<Intent> documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            onGetFile(intent);
        }
    });

    /**
     * If the user denies storage access nothing is picked; on a grant the remembered dialog choice
     * is carried out, since the dialog's index is not passed to this callback.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            pickAttachmentSource(this.pendingSourceOption);
        }
    });
    /**
     * Dialog index of the last source chosen (0 file, 1 camera, 2 gallery); -1 before any choice.
     */
    public int pendingSourceOption = -1;
    /**
     * Set by onPause so the next onResume reloads messages; false on the first resume, where
     * onActivityCreated has already started a load.
     */
    public boolean paused = false;
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Two actions share this receiver: a chat push carrying a ChatMessages extra, and
            // network connectivity changes.
            if (intent.getAction().equals("hk.schoolink.chat.service.action")) {
                ChatMessages message = (ChatMessages) intent.getSerializableExtra("chatMessage");
                // The user's own messages are skipped because they enter groupMessages through
                // ReplaceSentMessageTask once sent, so adding them here would show them twice.
                if (message.userID != user.userID) {
                    adapter2.groupMessages.add(0, message);
                    adapter2.notifyDataSetChanged();
                    // The message is already on screen, so it is reported read straight away.
                    markMessagesRead(new ArrayList<Integer>() {{
                        add(message.messageID);
                    }});
                }

            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // On regaining network every pending local message is offered again;
                // sendLocalMessage ignores any whose deliveryStatus is not 0, so repeated
                // connectivity broadcasts do not post a message already in flight.
                if (application.isNetworkAvailable()) {
                    if (adapter2.localMessages.size() > 0) {
                        List<LocalChatMessages> messages = adapter2.localMessages;
                        for (int i = 0; i < messages.size(); i++) {
                            sendLocalMessage(messages.get(i));
                        }

                    }
                }

            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base-class flag; paired with inserting new messages at index 0 and scrolling to position
        // 0 to reach the newest.
        reverseLayout = true;
        Bundle args = getArguments();
        // The fragment must be created with arguments holding a ChatGroups under chatGroup;
        // without arguments this line throws.
        chatGroup = (ChatGroups) args.getSerializable("chatGroup");
        user = AppUser.getDefaultUser();

        // Image options for the profile picture
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_profile).showImageOnFail(R.drawable.default_profile);
        // Profile pictures are cached on disk but not in memory, and considerExifParams makes the
        // loader follow the photo's EXIF orientation.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        imageOptions = builder.build();

        // When opened from a notification, unread IDs are collected only after a server load
        // finishes, success or not, and setupAdapter rebuilds the list; otherwise the IDs known
        // now are marked read at once.
        if (args.containsKey("openFromNotification") && args.getBoolean("openFromNotification") == true) {
            ChatManager.loadChatMessages(user.userID, chatGroup.groupID, new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                    List<Integer> ids = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
                    markMessagesRead(ids);
                    // Set up adapter
                    setupAdapter();

                }

                @Override
                public void onFailure() {

                    List<Integer> ids = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
                    markMessagesRead(ids);
                    // Set up adapter
                    setupAdapter();
                }
            });
        } else {
            List<Integer> ids = ChatMessages.getUnreadMessageIDs(chatGroup.groupID);
            markMessagesRead(ids);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        profileImage = view.findViewById(R.id.profileImage);
        messageField = view.findViewById(R.id.messageField);
        attachButton = view.findViewById(R.id.attachButton);
        sendButton = view.findViewById(R.id.sendButton);
        attachedImage = view.findViewById(R.id.attachedImage);
        attachedName = view.findViewById(R.id.attachedName);

        Drawable attachDrawable = DrawableCompat.wrap(attachButton.getDrawable());
        DrawableCompat.setTint(attachDrawable, UIHelpers.getArrowColor(getActivity()));
        attachButton.setImageDrawable(attachDrawable);
        attachButton.setOnClickListener(this);

        Drawable sendDrawable = DrawableCompat.wrap(sendButton.getDrawable());
        DrawableCompat.setTint(sendDrawable, UIHelpers.getArrowColor(getActivity()));
        sendButton.setImageDrawable(sendDrawable);
        sendButton.setOnClickListener(this);

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    // Position 0 holds the newest message, so focusing the input brings the latest
                    // part of the conversation into view.
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // A null or empty userPic falls back to the bundled default picture instead of asking the
        // loader for an empty resource URL.
        if (user.userPic != null && !user.userPic.isEmpty()) {
            imageLoader.displayImage(CloudFrontHelper.getResourceUrl(getActivity(), user.userPic),
                    profileImage,
                    imageOptions);
        } else {
            profileImage.setImageResource(R.drawable.default_profile);
        }

        // chat message recyclerview
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Despite its name, lastItem is the first visible position; first visible plus the
                // visible count reaching the item count means the far end of the list is shown.
                // Example: first visible 20, 10 children, 30 items gives 30 >= 30, so more
                // messages are loaded.
                int lastItem = layoutManager.findFirstVisibleItemPosition();
                int currentEndPostion = layoutManager.getChildCount();
                int currentEndItemCount = layoutManager.getItemCount();

                if (currentEndPostion + lastItem >= currentEndItemCount) {
                    // loadingMore stops further scroll callbacks from posting more loads while one
                    // is already queued; it is cleared after the posted load has run.
                    if (!adapter2.loadingMore) {
                        adapter2.loadingMore = true;
                        // Posting runs the load after the current scroll callback returns rather
                        // than inside it.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter2.loadMoreMessages();
                                adapter2.loadingMore = false;
                            }
                        });
                    }
                }
            }
        });

        // set up adapter
        setupAdapter();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback fills the adapter and resends pending messages on the UI thread whether or
        // not this load succeeded.
        ChatManager.loadChatMessages(user.userID, chatGroup.groupID, new InitialMessagesLoadCallback(this));

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            // Empty text is accepted only with an attachment; with neither, the tap does nothing.
            if (!messageField.getText().toString().isEmpty() || attachmentPath != null) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.5f);
                // The message is created with the chat_sending label and shown at index 0 before
                // any network work, so it appears at once; its attachment name is read from
                // attachedName before that field is cleared below.
                LocalChatMessages localMessage = LocalChatMessages.createMessage(
                        user.userID,
                        user.getName(),
                        chatGroup.groupID,
                        messageField.getText().toString(),
                        attachmentPath,
                        attachedName.getText().toString(),
                        getString(R.string.chat_sending));
                adapter2.localMessages.add(0, localMessage);
                adapter2.notifyDataSetChanged();

                // The inputs are cleared before the request starts, so the fields are ready for
                // the next message while this one is in flight, and the button disabled above is
                // re-enabled within the same call.
                messageField.setText("");
                attachedImage.setImageBitmap(null);
                attachedImage.setVisibility(View.GONE);
                attachedName.setText("");
                attachedName.setVisibility(View.GONE);
                attachmentPath = null;
                sendButton.setEnabled(true);
                sendButton.setAlpha(1f);
                // complete sending message to server
                sendLocalMessage(localMessage);

            }
        } else if (view.getId() == R.id.attachButton) {
            showChoosePictureDialog();
        }
    }

    public void sendLocalMessage(LocalChatMessages localMessage) {
        ChatManager.CreateMessageCallback callback = new SendLocalMessageCallback(this, localMessage);

        // Only messages not yet sent (status 0) are posted; they are marked as sending (status 1)
        if (localMessage.deliveryStatus == 0) {
            // Saving the new status first means a later call for the same message, such as from
            // the connectivity receiver, finds status 1 and posts nothing.
            localMessage.deliveryStatus = 1;
            localMessage.save();
            // send message to server
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            builder.addFormDataPart("userID", Integer.toString(localMessage.userID));
            builder.addFormDataPart("groupID", Integer.toString(localMessage.groupID));
            builder.addFormDataPart("content", localMessage.content);
            builder.addFormDataPart("localMessageID", Long.toString(localMessage.getId()));

            // for attachments
            if (localMessage.attachmentPath != null) {
                String mime = APIHelper.getMimeType(localMessage.attachmentPath);
                // Every image subtype is uploaded with the content type image/jpg, while other
                // files keep their detected MIME type; a .png goes up as image/jpg, a .pdf as its
                // detected type.
                if (mime.startsWith("image")) {
                    File attachmentFile = new File(localMessage.attachmentPath);
                    builder.addFormDataPart("attachment", attachmentFile.getName(), RequestBody.create(
                            MediaType.parse("image/jpg"), attachmentFile
                    ));
                } else {

                    File attachmentFile = new File(localMessage.attachmentPath);
                    builder.addFormDataPart("attachment", attachmentFile.getName(), RequestBody.create(
                            MediaType.parse(mime), attachmentFile
                    ));

                }
            }

            AppUser mUser = AppUser.getDefaultUser();

            // CreateChatMessageHandler gets the local message, a freshly read default user and the
            // callback that handles the server's reply.
            APIHttpClient.post("/api/createChatMessage", builder.build(),
                    new CreateChatMessageHandler(localMessage, mUser, callback));

        }
    }


    public void markMessagesRead(List<Integer> messageIDs) {

        // An empty list sends nothing, so callers can pass unread IDs without checking them.
        if (messageIDs.size() == 0) {
            return;
        }

        int userID = this.user.userID;
        int groupID = this.chatGroup.groupID;
        // Only a successful server update marks the messages read locally; on failure they stay
        // unread and are collected again by the next unread-ID lookup.
        AppManager.CompletionCallback completionCallback = new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                ChatMessages.markAllRead(messageIDs);
            }

            @Override
            public void onFailure() {

            }
        };
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("userID", Integer.toString(userID));
        formBuilder.add("groupID", Integer.toString(groupID));
        // Each ID is its own messageIDs[] field: for IDs 5 and 7 the body holds userID, groupID,
        // messageIDs[]=5 and messageIDs[]=7.
        for (Integer messageID : messageIDs) {
            formBuilder.add("messageIDs[]", Integer.toString(messageID));
        }

        APIHttpClient.post("/api/updateChatGroupStatus", formBuilder.build(), new ChatGroupStatusHandler(completionCallback));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only group admins get the edit menu; other users see no item from this fragment.
        if (chatGroup.isAdmin(user.userID)) {
            inflater.inflate(R.menu.chat_message, menu);
            Drawable iconFill = menu.findItem(R.id.edit_chat_group).getIcon();
            int colorFill = ContextCompat.getColor(getContext(), R.color.actionbar_textcolor);
            DrawableCompat.setTint(iconFill, colorFill);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.edit_chat_group) {
            // Modify chat group
            pushFragment(ModifyChatGroupFragment.newInstance(this.chatGroup));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(chatGroup.groupName);
        hideTab();
        // The options menu is switched on here and off in onPause, so the edit item shows only
        // while this chat is in front.
        setHasOptionsMenu(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hk.schoolink.chat.service.action");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause, so pushes and connectivity changes are
        // handled only while resumed; RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from
        // this app.
        ContextCompat.registerReceiver(getActivity(), messageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // ChatService is started with the group and stopped in onPause with an intent carrying the
        // same group.
        getActivity().startService(new Intent(getContext(), ChatService.class).putExtra("chatGroup", this.chatGroup));

        // Records the open group under selected-chat-group-id; onPause writes 0 to clear it.
        PreferenceHelper.getSharedPreferences(getContext()).edit().putInt("selected-chat-group-id", chatGroup.groupID).apply();

        if (paused == true) {
            // Update chat message
            ChatManager.loadChatMessages(user.userID, chatGroup.groupID, new ResumeMessagesReloadCallback(this));
        }
        paused = false;
        showWatermark("chat_message");
    }

    public void setupAdapter() {
        // self lets the runnable reach the fragment; the new adapter replaces any earlier one, and
        // both adapter2 and the base-class adapter field point to it so both sides use the same
        // object.
        ChatMessageFragment self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set up adapter
                self.adapter2 = new ChatMessageAdapter((BaseActionBarActivity) getActivity(), user, chatGroup);
                adapter2.pageOffset += 30;
                self.adapter = self.adapter2;
                self.recyclerView.setAdapter(self.adapter);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it lets onPause go on to stop the service, clear the preference and hide the
        // keyboard.
        try {
            getActivity().unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException e) {
        }

        Activity activity = getActivity();
        Intent stopSixServiceIntent = new Intent(getContext(), ChatService.class);
        stopSixServiceIntent.putExtra("chatGroup", this.chatGroup);
        activity.stopService(stopSixServiceIntent);

        PreferenceHelper.getSharedPreferences(getContext()).edit().putInt("selected-chat-group-id", 0).apply();

        // The soft keyboard is hidden only if the message field holds focus.
        if (messageField.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);

        }

        paused = true;
    }


    @Override
    public void showChoosePictureDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Label order fixes the index passed on: 0 file, 1 camera, 2 gallery, matching the cases
        // in pickAttachmentSource.
        String[] labels = {getString(R.string.choose_file), getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)};
        CharSequence[] csequenceLabels = labels;
        builder.setTitle(R.string.chat_attachment_type)
                .setItems(csequenceLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Stored before the permission check so permissionLauncher's callback can
                        // carry out the same choice after a grant.
                        pendingSourceOption = i;

                        // The runtime permission check only applies from API 23 to 32; other
                        // versions pick the source directly.
                        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            boolean hasGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED;
                            if (hasGranted == false) {
                                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                            } else {
                                pickAttachmentSource(i);
                            }
                        } else {
                            pickAttachmentSource(i);
                        }

                    }
                });

        builder.show();
    }


    public void pickAttachmentSource(int i) {
        // Indices other than 0, 1 and 2 match no case and do nothing.
        switch (i) {
            case 0:
                // file
                Intent intent =
                        new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.setType("*/*");
                // EXTRA_LOCAL_ONLY asks the picker for documents already on the device.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                documentLauncher.launch(intent);
                break;
            case 1:
                // from camera
                pickCameraImage();

                break;

            case 2:
                // from gallery
                pickImage();
                break;
        }
    }

    public void onGetFile(Intent data) {
        Uri uri = data.getData();
        System.out.println("uri: " + uri);
        // result[0] is used as the local file path and result[1] as the display name; a null or
        // empty result leaves mime null, and nothing is attached.
        String[] result = ChatManager.getFileFromUri(this.getContext(), uri, true);
        String mime = null;
        if (result != null && result.length > 0) {
            mime = APIHelper.getMimeType(result[0]);
        }

        if (mime != null) {
            // Images go through onGetImage for a thumbnail preview; other files show the generic
            // file icon with their name.
            if (mime.startsWith("image")) {
                onGetImage(result[0]);
            } else {
                this.attachmentPath = result[0];
                attachedImage.setVisibility(View.VISIBLE);
                attachedName.setVisibility(View.VISIBLE);
                attachedName.setText(result[1]);
                attachedImage.setImageResource(R.drawable.ic_file);
            }
        }
    }

    @Override
    public void onGetImage(String imagePath) {
        this.attachmentPath = imagePath;
        attachedImage.setVisibility(View.VISIBLE);
        imageLoader.displayImage("file://" + this.attachmentPath, new ImageViewAware(this.attachedImage), null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                System.out.println("the image fails: ");
                System.out.println(failReason.getType());
                System.out.println(failReason.getCause());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                System.out.println("it completed loaded");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, null);

    }

}
