/*
 * Handles the reply to the mark-as-read request that ShowMessageDetailTask posts. On success, it
 * reloads the message from local storage, flags it read, saves it and hands the saved copy to the
 * fragment, then asks MainActivity to refetch the message list if the fragment is still attached.
 * A failure only prints its stack trace.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class MarkMessageReadCallback implements APIHttpClient.FutureCallback {
    public final BaseMessageDetailFragment fragment;

    public MarkMessageReadCallback(BaseMessageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public void onException(int apiStatusCode, Exception e) {
        e.printStackTrace();
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public void onGetData(int apiStatusCode, Object rs) {
        JsonObject json = (JsonObject) rs;
        // Reloads the stored row rather than changing the fragment's copy, so the saved record is
        // the one that is flagged read.
        Messages message = Messages.findMessage(this.fragment.message.messageID, this.fragment.message.userID);
        if (message != null) {
            message.isRead = true;
            message.save();
            this.fragment.message = message;
        }
        // getActivity is null once the fragment is detached; the cast assumes the host is
        // MainActivity.
        if (this.fragment.getActivity() != null) {
            ((MainActivity) this.fragment.getActivity()).fetchMessages(true);
        }
    }
}
