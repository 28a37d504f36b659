/*
 * Completes the send of one locally queued chat message once the API replies. A transport
 * exception marks that local record with deliveryStatus 2 and saves it. A true success flag
 * deletes the local record, stores the server's message through createOrUpdateMessage and posts a
 * ReplaceSentMessageTask to the fragment's UI thread. A false flag leaves the local record
 * untouched and notifies nobody.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.chat.SendLocalMessageCallback;
import hk.ralteto.schoolinkdev.fragments.chat.ReplaceSentMessageTask;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class CreateChatMessageHandler implements APIHttpClient.FutureCallback{
  public final ChatManager.CreateMessageCallback callback;
  public final LocalChatMessages messages;
  public final AppUser user;
  
  public CreateChatMessageHandler(LocalChatMessages messages, AppUser user, ChatManager.CreateMessageCallback callback) {
    this.messages = messages;
    this.user = user;
    this.callback = callback;
  }
  
  @Override
  public void onException(int requestCode, Exception e) {
    // Mark the pending local message as failed
    messages.deliveryStatus = 2;
    // The callback is not told of this failure; only the saved status records it.
    messages.save();
    e.printStackTrace();
  }
  
  @Override
  public void onGetData(int requestCode, Object object) {
    JsonObject result = (JsonObject) object;
    if (result.get("success").getAsBoolean()) {
      messages.delete();
      ChatMessages createdMessage = ChatMessages.createOrUpdateMessage(user, result.get("data").getAsJsonObject());
      // Assumes the callback is always a SendLocalMessageCallback; any other implementation throws
      // ClassCastException here.
      SendLocalMessageCallback fragmentCallback = (SendLocalMessageCallback) callback;
      fragmentCallback.fragment.runOnUiThread(new ReplaceSentMessageTask(fragmentCallback, createdMessage));
    }
  }
}
