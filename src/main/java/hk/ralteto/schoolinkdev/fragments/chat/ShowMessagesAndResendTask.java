/*
 * Fills the fragment's list after the initial load, posted to the UI thread by
 * InitialMessagesLoadCallback: it asks the adapter to load messages, advances pageOffset by 30,
 * scrolls to position 0 and, when the network is available, resends each pending local message.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.List;

public class ShowMessagesAndResendTask implements Runnable {
    public final ChatMessageFragment fragment;

    public ShowMessagesAndResendTask(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.adapter2.loadMoreMessages();
        ChatMessageFragment fragment = this.fragment;
        ChatMessageAdapter adapter = fragment.adapter2;
        adapter.pageOffset += 30;
        fragment.recyclerView.scrollToPosition(0);
        if (this.fragment.adapter2.localMessages.size() > 0 && this.fragment.application.isNetworkAvailable()) {
            List<LocalChatMessages> localMessages = this.fragment.adapter2.localMessages;
            // index starts at the size and is decremented before use, so with three pending
            // messages it sends indices 2, 1, then 0.
            int index = localMessages.size();

            // Resend pending local messages, oldest first
            while (index-- > 0) {
                this.fragment.sendLocalMessage(localMessages.get(index));
            }
        }

    }
}
