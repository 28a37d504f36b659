/*
 * Completes the reload that ChatMessageFragment.onResume starts after a pause: on success and
 * failure alike it reports the group's unread message IDs as read and rebuilds the list through
 * setupAdapter, so the screen reflects whatever is stored after the attempt.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

import java.util.List;

public class ResumeMessagesReloadCallback implements AppManager.CompletionCallback {
    public final ChatMessageFragment fragment;

    public ResumeMessagesReloadCallback(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure() {
        List<Integer> ids = ChatMessages.getUnreadMessageIDs(this.fragment.chatGroup.groupID);
        this.fragment.markMessagesRead(ids);
        this.fragment.setupAdapter();
    }

    @Override
    public void onSuccess() {
        List<Integer> ids = ChatMessages.getUnreadMessageIDs(this.fragment.chatGroup.groupID);
        this.fragment.markMessagesRead(ids);
        this.fragment.setupAdapter();
    }
}
