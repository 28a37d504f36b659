/*
 * Fills a BaseMessageDetailFragment's views from the message in local storage, and is posted to
 * the UI thread by loadMessage. It finds the message, or hides the whole container if there is
 * none. It then sets the title from the message type and posts mark-as-read, whose reply
 * MarkMessageReadCallback handles. Next it fills the title, recipient line, date, sender,
 * reference number and attachment rows, following the flags on the message type. Last, it calls
 * onMessageDataLoaded so the subclass can finish.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.WeakHashMap;

public class ShowMessageDetailTask implements Runnable {
    public final BaseMessageDetailFragment fragment;

    public ShowMessageDetailTask(BaseMessageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Reads from local storage in both the online and offline paths; loadMessage's network
        // fetch only refreshes what is stored.
        this.fragment.message = Messages.findMessage(this.fragment.messageId, this.fragment.userId);
        this.fragment.markButton.setVisibility(View.VISIBLE);
        // The mark button is shown first, so when the message is missing the button stays visible
        // and only the container goes invisible.
        if (this.fragment.message == null) {
            this.fragment.containerLayout.setVisibility(View.INVISIBLE);
            return;
        }
        // Turns on the options menu so onCreateOptionsMenu can add the share item.
        if (this.fragment.customerInfo.socialSharing) {
            this.fragment.setHasOptionsMenu(true);
        }
        this.fragment.messageType = this.fragment.message.getMessageType();
        this.fragment.setTitle(this.fragment.messageType.getName());

        WeakHashMap params = new WeakHashMap();
        params.put("userID", Integer.toString(this.fragment.appUser.userID));
        params.put("messageID", Integer.toString(this.fragment.message.messageID));
        params.put("statusID", Integer.toString(this.fragment.message.statusID));
        // Reports the message as read with the current user, message and status ids; the reply
        // goes to MarkMessageReadCallback.
        APIHttpClient.post("/api/markMessageAsRead", (WeakHashMap<String, String>) params, new MarkMessageReadCallback(this.fragment));

        UIHelpers.showViewsByTag(this.fragment.containerLayout, "separator_lines");
        UIHelpers.setViewsBackgroundByTag(this.fragment.containerLayout, "separator_lines", UIHelpers.getArrowColor(this.fragment.getContext()));

        this.fragment.titleView.setText(this.fragment.message.getTitle());
        // The message's owner, when found, is put in front of the recipient line.
        AppUser user = AppUser.findUser(this.fragment.message.userID);
        // When groups are shown, the line reads, for example, "Chan Tai Man - Class 3A", or just
        // the groups if the owner is missing, and it is hidden when there are no groups; otherwise
        // it shows only the owner's name, or is hidden.
        if (this.fragment.messageType.showGroups) {
            String sentToGroups = this.fragment.message.sentToGroups;
            if (sentToGroups == null || sentToGroups.isEmpty()) {
                this.fragment.sentToGroupsView.setVisibility(View.GONE);
            } else {
                if (user != null) {
                    sentToGroups = user.getName() + " - " + this.fragment.message.sentToGroups;
                }

                this.fragment.sentToGroupsView.setText(sentToGroups);
            }
        } else if (user != null) {
            this.fragment.sentToGroupsView.setText(user.getName());
        } else {
            this.fragment.sentToGroupsView.setVisibility(View.GONE);
        }

        this.fragment.dateView.setText(this.fragment.message.getSentTime());
        // The sender row is shown only when the message type allows it.
        if (this.fragment.messageType.showSenderName) {
            this.fragment.senderView.setText(this.fragment.message.getSenderName());
        } else {
            this.fragment.senderView.setVisibility(View.GONE);
        }

        if (this.fragment.message.referenceNumber == null || this.fragment.message.referenceNumber.equals("")) {
            UIHelpers.hideView(this.fragment.referenceNumberView);
        } else {
            // Joins the prefix and number with a space; for example, "Ref No: 2023/15" from the
            // prefix "Ref No:" and the number "2023/15".
            this.fragment.referenceNumberView.setText(String.format("%s %s", new Object[]{this.fragment.referenceNumberPrefix, this.fragment.message.referenceNumber}));
        }

        // Attachments are laid out only for types that have an attachment field; otherwise the
        // label and the whole attachment section are hidden.
        if (this.fragment.messageType.attachmentField) {
            String[] attachments = new String[]{
                    this.fragment.message.originalFileName1,
                    this.fragment.message.originalFileName2,
                    this.fragment.message.originalFileName3,
                    this.fragment.message.originalFileName4,
                    this.fragment.message.originalFileName5,
                    this.fragment.message.originalFileName6,
                    this.fragment.message.originalFileName7,
                    this.fragment.message.originalFileName8,
                    this.fragment.message.originalFileName9,
                    this.fragment.message.originalFileName10,
                    this.fragment.message.originalFileName11,
                    this.fragment.message.originalFileName12,
                    this.fragment.message.originalFileName13,
                    this.fragment.message.originalFileName14,
                    this.fragment.message.originalFileName15,
                    this.fragment.message.originalFileName16,
                    this.fragment.message.originalFileName17,
                    this.fragment.message.originalFileName18,
                    this.fragment.message.originalFileName19,
                    this.fragment.message.originalFileName20
            };
            RelativeLayout[] layouts = new RelativeLayout[]{
                    this.fragment.attachmentLayout1,
                    this.fragment.attachmentLayout2,
                    this.fragment.attachmentLayout3,
                    this.fragment.attachmentLayout4,
                    this.fragment.attachmentLayout5,
                    this.fragment.attachmentLayout6,
                    this.fragment.attachmentLayout7,
                    this.fragment.attachmentLayout8,
                    this.fragment.attachmentLayout9,
                    this.fragment.attachmentLayout10,
                    this.fragment.attachmentLayout11,
                    this.fragment.attachmentLayout12,
                    this.fragment.attachmentLayout13,
                    this.fragment.attachmentLayout14,
                    this.fragment.attachmentLayout15,
                    this.fragment.attachmentLayout16,
                    this.fragment.attachmentLayout17,
                    this.fragment.attachmentLayout18,
                    this.fragment.attachmentLayout19,
                    this.fragment.attachmentLayout20
            };

            // The separator lines start hidden and are shown again once any slot holds a file, so
            // a message without files shows no separator.
            UIHelpers.hideViewsByTag(this.fragment.containerLayout, "attachmentLine");
            for (int i = 0; i < 20; i++) {
                // getAttachment returns "None" for an empty slot, and that row is hidden; a filled
                // row shows the file name and the attachment label.
                if (this.fragment.message.getAttachment(attachments[i]).equals("None")) {
                    UIHelpers.hideView(layouts[i]);
                } else {
                    ((TextView) layouts[i].findViewById(R.id.attachmentTitle)).setText(this.fragment.message.getAttachment(attachments[i]));
                    // Taps go to the fragment's onClick, which matches the row's id back to the
                    // same index.
                    layouts[i].setOnClickListener(this.fragment);
                    UIHelpers.showViewsByTag(this.fragment.containerLayout, "attachmentLine");
                    UIHelpers.showView(this.fragment.attachmentLabelView);
                    UIHelpers.showView(layouts[i]);
                }
            }
        } else {
            UIHelpers.hideView(this.fragment.attachmentLabelView);
            UIHelpers.hideViewsByTag(this.fragment.containerLayout, "ui_attachments");
        }

        // Runs only after the message was found and every shared view was filled.
        this.fragment.onMessageDataLoaded();
    }
}
