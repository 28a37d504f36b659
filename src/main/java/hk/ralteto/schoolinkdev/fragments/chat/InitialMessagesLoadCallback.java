/*
 * Completes the first message load from ChatMessageFragment.onActivityCreated: success and failure
 * both post a ShowMessagesAndResendTask to the UI thread, so stored messages show and pending ones
 * are resent even if the load fails.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;

public class InitialMessagesLoadCallback implements AppManager.CompletionCallback {
    public final ChatMessageFragment fragment;

    public InitialMessagesLoadCallback(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure() {
        ChatMessageFragment fragment = this.fragment;
        fragment.runOnUiThread(new ShowMessagesAndResendTask(fragment));
    }

    @Override
    public void onSuccess() {
        ChatMessageFragment fragment = this.fragment;
        fragment.runOnUiThread(new ShowMessagesAndResendTask(fragment));
    }
}
