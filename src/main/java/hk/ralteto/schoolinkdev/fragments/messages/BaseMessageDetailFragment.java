/*
 * Shows one message in detail: onViewCreated binds the views and sets up the web view,
 * onActivityCreated reads the message and user ids from the arguments and restores the bookmark
 * state, and onStart calls loadMessage. When the network is up, loadMessage first refreshes the
 * message through AppManager; in every case, ShowMessageDetailTask then fills the views from local
 * storage and finally calls the subclass hook onMessageDataLoaded. The HTML body runs in a web
 * view whose page script calls back into resize through the "MessageBody" bridge, so the view
 * grows to fit its content. Taps on attachment rows come to onClick, which gets an OAuth token
 * before it opens the file.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.base.CommonWebViewClient;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.util.List;

public abstract class BaseMessageDetailFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Stays null until ShowMessageDetailTask finds the message in local storage, and
     * MarkMessageReadCallback may later swap in the saved copy.
     */
    public Messages message;
    /**
     * Set by ShowMessageDetailTask from the loaded message; the mark button and onResume read it
     * afterwards.
     */
    public MessageTypes messageType;
    public int userId, messageId;
    public RelativeLayout containerLayout;
    public TextView titleView, dateView, senderView, referenceNumberView, attachmentLabelView, sentToGroupsView;
    public Button markButton;
    /**
     * The twenty attachment rows, kept in the same order as the filePath and originalFileName
     * fields, so that index i of each always refers to one attachment.
     */
    public RelativeLayout attachmentLayout1, attachmentLayout2, attachmentLayout3, attachmentLayout4, attachmentLayout5, attachmentLayout6, attachmentLayout7, attachmentLayout8, attachmentLayout9, attachmentLayout10, 
            attachmentLayout11, attachmentLayout12, attachmentLayout13, attachmentLayout14, attachmentLayout15, attachmentLayout16, attachmentLayout17, attachmentLayout18, attachmentLayout19, attachmentLayout20;

    public VideoEnabledWebView webView;
    public VideoEnabledWebChromeClient chromeClient;
    public String referenceNumberPrefix;
    /**
     * Bookmark records for this message and user; a non-empty list means the message is marked.
     */
    public List<MessageMarked> markedList;
    public CustomerInfo customerInfo;
    public AppUser appUser;

    /**
     * Runs as the last step of ShowMessageDetailTask, after all the shared views have been filled,
     * so subclasses can add their own parts.
     */
    public abstract void onMessageDataLoaded();

    public abstract void showPasswordInputDialog();

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // If the string lookup throws, for example while resources are not ready, the reference
        // label falls back to a fixed literal prefix.
        try {
            getString(R.string.date_format);
            referenceNumberPrefix = getString(R.string.message_detail_ref_no);
        }
        catch(Exception e){
            referenceNumberPrefix = "Ref: No:";
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        containerLayout = view.findViewById(R.id.messageContainer);
        titleView = containerLayout.findViewById(R.id.messageTitle);
        sentToGroupsView = containerLayout.findViewById(R.id.messageSentToGroups);
        dateView = containerLayout.findViewById(R.id.messageDate);
        senderView = containerLayout.findViewById(R.id.messageSender);
        markButton = containerLayout.findViewById(R.id.messageMark);
        referenceNumberView = containerLayout.findViewById(R.id.messageReferenceNumber);
        attachmentLabelView = containerLayout.findViewById(R.id.messageAttachmentLabel);
        attachmentLayout1 = containerLayout.findViewById(R.id.messageAttachment1);
        attachmentLayout2 = containerLayout.findViewById(R.id.messageAttachment2);
        attachmentLayout3 = containerLayout.findViewById(R.id.messageAttachment3);
        attachmentLayout4 = containerLayout.findViewById(R.id.messageAttachment4);
        attachmentLayout5 = containerLayout.findViewById(R.id.messageAttachment5);
        attachmentLayout6 = containerLayout.findViewById(R.id.messageAttachment6);
        attachmentLayout7 = containerLayout.findViewById(R.id.messageAttachment7);
        attachmentLayout8 = containerLayout.findViewById(R.id.messageAttachment8);
        attachmentLayout9 = containerLayout.findViewById(R.id.messageAttachment9);
        attachmentLayout10 = containerLayout.findViewById(R.id.messageAttachment10);
        attachmentLayout11 = containerLayout.findViewById(R.id.messageAttachment11);
        attachmentLayout12 = containerLayout.findViewById(R.id.messageAttachment12);
        attachmentLayout13 = containerLayout.findViewById(R.id.messageAttachment13);
        attachmentLayout14 = containerLayout.findViewById(R.id.messageAttachment14);
        attachmentLayout15 = containerLayout.findViewById(R.id.messageAttachment15);
        attachmentLayout16 = containerLayout.findViewById(R.id.messageAttachment16);
        attachmentLayout17 = containerLayout.findViewById(R.id.messageAttachment17);
        attachmentLayout18 = containerLayout.findViewById(R.id.messageAttachment18);
        attachmentLayout19 = containerLayout.findViewById(R.id.messageAttachment19);
        attachmentLayout20 = containerLayout.findViewById(R.id.messageAttachment20);
        webView = containerLayout.findViewById(R.id.messageBody);

        //setting default unmarked image
        showUnmarked();

        View nonVideoLayout     = containerLayout.findViewById(R.id.nonVideoLayout);

        ViewGroup videoLayout   = containerLayout.findViewById(R.id.videoLayout);

        View loadingView        = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The chrome client swaps between the normal layout and the video layout when a video in
        // the body goes full screen, and shows the loading view in between.
        chromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
            }
        };
        chromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void onToggledFullscreen(boolean fullscreen)
            {
                // darken the video area while in full screen
                if (fullscreen)
                {
                    videoLayout.setBackgroundResource(android.R.color.black);
                }
                else
                {
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }
                // Hides or restores the system bars of the hosting activity, which this cast
                // assumes is an AppCompatActivity.
                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());
            }
        });
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        // Every link the common client doesn't consume leaves the web view: tel: opens the dialer,
        // mailto: opens an email intent built from its parts, and any other URL goes to an
        // ACTION_VIEW intent.
        webView.setWebViewClient(new CommonWebViewClient(this){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Waits 200 ms so the page can lay out, then reports the body height in CSS pixels
                // to resize through the MessageBody bridge.
                view.loadUrl("javascript:setTimeout(function() {MessageBody.resize(document.body.getBoundingClientRect().height);}, 200);");

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!super.shouldOverrideUrlLoading(view, url)){
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent intent = CommonWebViewClient.createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(intent);
                        return true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }
        });

        // Allows JavaScript calls to access methods of the context object within the specified object
        this.webView.addJavascriptInterface(BaseMessageDetailFragment.this, "MessageBody"); //accessible from js through MessageBody object
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The arguments must hold "Message" and "USER"; a missing int key reads as 0.
        messageId = getArguments().getInt("Message");
        userId = getArguments().getInt("USER");

        ImageLoader.getInstance();
        customerInfo = application.getCustomer();
        appUser = AppUser.getDefaultUser();

        // Decides the button's first state from storage; for example, one saved record means the
        // button shows as marked.
        markedList = MessageMarked.getMessageMarked(messageId, userId);

        if(markedList.size() > 0)
            showMarked();
        else
            showUnmarked();

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the records on every tap so the toggle follows what is stored, not the
                // list cached at start.
                markedList = MessageMarked.getMessageMarked(messageId, userId);

                if(markedList.size() > 0)
                {
                    markedList.get(0).delete();
                    showUnmarked();
                }
                else
                {
                    // Uses messageType, so the tap depends on ShowMessageDetailTask having run;
                    // the button only changes to marked when saveMarked returns a record.
                    boolean saved = MessageMarked.saveMarked(messageId, messageType.messageTypeID, userId) != null;
                    if(saved)
                        showMarked();
                }
            }
        });
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        int[] attachmentLayouts = new int[]{
                R.id.messageAttachment1,
                R.id.messageAttachment2,
                R.id.messageAttachment3,
                R.id.messageAttachment4,
                R.id.messageAttachment5,
                R.id.messageAttachment6,
                R.id.messageAttachment7,
                R.id.messageAttachment8,
                R.id.messageAttachment9,
                R.id.messageAttachment10,
                R.id.messageAttachment11,
                R.id.messageAttachment12,
                R.id.messageAttachment13,
                R.id.messageAttachment14,
                R.id.messageAttachment15,
                R.id.messageAttachment16,
                R.id.messageAttachment17,
                R.id.messageAttachment18,
                R.id.messageAttachment19,
                R.id.messageAttachment20
        };
        String[] files = new String[]{
                message.filePath1,
                message.filePath2,
                message.filePath3,
                message.filePath4,
                message.filePath5,
                message.filePath6,
                message.filePath7,
                message.filePath8,
                message.filePath9,
                message.filePath10,
                message.filePath11,
                message.filePath12,
                message.filePath13,
                message.filePath14,
                message.filePath15,
                message.filePath16,
                message.filePath17,
                message.filePath18,
                message.filePath19,
                message.filePath20
        };
        String[] originFiles = new String[]{
                message.originalFileName1,
                message.originalFileName2,
                message.originalFileName3,
                message.originalFileName4,
                message.originalFileName5,
                message.originalFileName6,
                message.originalFileName7,
                message.originalFileName8,
                message.originalFileName9,
                message.originalFileName10,
                message.originalFileName11,
                message.originalFileName12,
                message.originalFileName13,
                message.originalFileName14,
                message.originalFileName15,
                message.originalFileName16,
                message.originalFileName17,
                message.originalFileName18,
                message.originalFileName19,
                message.originalFileName20
        };

        int position = -1;
        for(int i = 0; i < attachmentLayouts.length; i++){
            if (attachmentLayouts[i] == id) {
                position = i;
                break;
            }
        }

        // Clicks from views that are not attachment rows end here.
        if(position == -1)
            return;

        String file = files[position];
        String fileName = originFiles[position];

        // An empty path means the slot has no file, so nothing is requested.
        if(file.equals("") == false) {
            // Removes the admin segment of the stored path; for example, "/admin/files/a.pdf"
            // becomes "/files/a.pdf".
            String filePath = file.replace("/admin/", "/");

            showProgress();
            OAuthManager.requestToken(getActivity(), new OAuthManager.OAuthListener() {
                @Override
                public void onTokenReceived(String token) {
                    hideProgress();

                    if (token != null) {
                        // For example, with token "abc" the URL is the OAuth base URL followed by
                        // "/files/a.pdf?access_token=abc"; a null token hides the progress and
                        // opens nothing.
                        String url = OAuthManager.getOAuthBaseUrl(getContext()) + filePath + "?access_token=" + token;
                        openFile(url, fileName);
                    }
                }
            });
        }
    }

    /**
     * Draws the marked state: the active bookmark glyph in front of the label, and a rectangle
     * with 10 px corners and a 4 px stroke, both in the theme mark color.
     */
    public void showMarked()
    {
        markButton.setText(getString(R.string.bookmark_active) + getString(R.string.message_item_marked));
        markButton.setTextColor(getResources().getColor(R.color.message_mark_button_color));

        int borderColor = getResources().getColor(R.color.message_mark_button_color);

        Button button = markButton;
        int color = borderColor;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(4, color);
        button.setBackground(gradientDrawable);
    }

    /**
     * Draws the unmarked state in the same shape as showMarked, but in grey (191, 191, 191) with
     * the inactive glyph.
     */
    public void showUnmarked()
    {
        markButton.setText(getString(R.string.bookmark_inactive) + getString(R.string.message_item_marked));
        markButton.setTextColor(Color.rgb(191, 191, 191));

        int borderColor = Color.rgb(191, 191, 191);

        Button button = markButton;
        int color = borderColor;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(4, color);
        button.setBackground(gradientDrawable);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // only display if message available and allows social sharing
        if(message != null && customerInfo.socialSharing) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.message_share, menu);

            MenuItem item = menu.findItem(R.id.menu_item_share);
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

            // add data to the intent, the receiving app will decide
            // what to do with it.
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Shares one plain-text line, such as "Sports Day - Some School" followed by the share
            // link on a new line.
            intent.putExtra(Intent.EXTRA_TEXT, message.getTitle() + " - " + customerInfo.getName() + "\n" + message.shareLink);

            intent.setType("text/plain");
            shareActionProvider.setShareIntent(intent);
        }
    }


    @Override
    public void onDestroy() {
        // The web view is destroyed first and the progress indicator is dismissed before the base
        // teardown runs.
        if(webView != null)
            webView.destroy();

        hideProgress();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null){
            try {
                // PAUSE
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch(Exception ignored) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(webView != null){
            try {
                // RESUME
                Class.forName("android.webkit.WebView")
                        .getMethod("onResume", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch(Exception ignored) {}
        }

        // The type is known only after a load, so on the first resume the title is set later by
        // ShowMessageDetailTask.
        if(messageType != null)
            setTitle(messageType.getName());
        showWatermark("message_detail");
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reloads on every start, so returning to this screen shows fresh data.
        loadMessage();
    }

    public void loadMessage(){
        SchooLinkApplication application = this.application;
        // check if internet is not available, then load messages from local storage
        if(application == null || application.isNetworkAvailable() == false) {
            runOnUiThread(new ShowMessageDetailTask(this));
            return;
        }

        showProgress(false);
        AppManager.getMessageDetail(messageId, userId, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                hideProgress();

                // The request may finish after the fragment has been detached, and the task needs
                // a live fragment.
                if (isAdded()) {
                    runOnUiThread(new ShowMessageDetailTask(BaseMessageDetailFragment.this));
                }
            }

            @Override
            public void onFailure() {
                hideProgress();

                // show alert and return to parent controller
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.message_detail_not_found, new Runnable() {
                    @Override
                    public void run() {
                        popFragment();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void resize(final float height)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Context ctx = getContext();
                if (ctx == null)
                    return;

                int webViewMinHeight = (int)UIHelpers.dpToPixels(ctx, 25);
                // Adds 30 CSS px and converts to device pixels; for example, height 400 at density
                // 2 gives (400 + 30) × 2 = 860 px, never less than 25 dp.
                int newHeight = (int)((height + 30) * getResources().getDisplayMetrics().density);

                newHeight = Math.max(webViewMinHeight, newHeight);
                // Builds LinearLayout params at full width, with weight 1.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight, 1f);
                webView.setLayoutParams(layoutParams);
            }
        });
    }

    public void loadBody(){
        //message body is html, load with the webview
        webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
    }
}
