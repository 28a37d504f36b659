package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

/**
 * Send callback for one local chat message. On success CreateChatMessageHandler posts ReplaceSentMessageTask
 * through this object, which swaps the local placeholder for the server's copy; a failure is shown
 * by the local message's delivery status, so nothing more happens here.
 */
public class SendLocalMessageCallback implements ChatManager.CreateMessageCallback {
    public final ChatMessageFragment fragment;
    public final LocalChatMessages localMessage;

    /**
     * ReplaceSentMessageTask reads both fields: the fragment for its adapter and list, and
     * localMessage as the placeholder to remove.
     */
    public SendLocalMessageCallback(ChatMessageFragment fragment, LocalChatMessages localMessage) {
        this.fragment = fragment;
        this.localMessage = localMessage;
    }

    /**
     * Empty, since the swap is posted from elsewhere.
     */
    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {

    }
}
