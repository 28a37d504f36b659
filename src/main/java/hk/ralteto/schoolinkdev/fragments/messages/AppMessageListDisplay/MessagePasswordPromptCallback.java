/*
 * Callback that ParentSelectMessageShowUserFragment passes to the message-list password dialog.
 * Cancelling closes the dialog and switches to MainFragment. Its run and onValidated have empty
 * bodies, so the callback only acts on cancel.
 */
package hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay;

import android.app.Dialog;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

public class MessagePasswordPromptCallback implements
        UIHelpers.MessageListTabInputPasswordInterface {
    /**
     * Fragment whose switchFragment is used on cancel.
     */
    public final ParentSelectMessageShowUserFragment fragment;

    public MessagePasswordPromptCallback(ParentSelectMessageShowUserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

    }

    @Override
    public void onCancel(Dialog dialog) {
        dialog.dismiss();
        fragment.switchFragment(new MainFragment());
    }

    @Override
    public void onValidated(JsonElement validateObject) {

    }

}
