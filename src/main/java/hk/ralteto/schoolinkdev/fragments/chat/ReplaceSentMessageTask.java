/*
 * Given the server's ChatMessages for a sent local message, removes the pending LocalChatMessages
 * from the adapter's local list, puts the server copy at the front of groupMessages and scrolls to
 * position 0 so it is in view.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

public class ReplaceSentMessageTask implements Runnable {
    public final ChatMessages message;
    public final SendLocalMessageCallback outer;

    public ReplaceSentMessageTask(SendLocalMessageCallback outer, ChatMessages message) {
        this.outer = outer;
        this.message = message;
    }

    @Override
    public void run() {
        ChatMessageAdapter adapter = this.outer.fragment.adapter2;
        LocalChatMessages localMessage = this.outer.localMessage;
        // adapter2 is read when the task runs; if setupAdapter has since replaced it, the local
        // copy may be absent and remove does nothing.
        adapter.localMessages.remove(localMessage);
        adapter.notifyDataSetChanged();
        ChatMessageAdapter messageAdapter = this.outer.fragment.adapter2;
        ChatMessages sentMessage = this.message;
        messageAdapter.groupMessages.add(0, sentMessage);
        messageAdapter.notifyDataSetChanged();
        this.outer.fragment.recyclerView.scrollToPosition(0);
    }
}
