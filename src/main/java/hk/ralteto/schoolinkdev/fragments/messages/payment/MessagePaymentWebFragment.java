/*
 * Shows the payment web page for one message. The message travels in the fragment arguments and is
 * read back when the view is created. Once a non-null token is received, the web view loads a
 * payment URL built from that token. Script running in the page can call backToMessage to leave.
 */
package hk.ralteto.schoolinkdev.fragments.messages.payment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class MessagePaymentWebFragment extends CommonPaymentFragment {
    public Messages message;
    public static MessagePaymentWebFragment newInstance(Messages aMessage) {
        Bundle args = new Bundle();
        args.putSerializable("message", aMessage);
        MessagePaymentWebFragment fragment = new MessagePaymentWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // The message must already have been read in onViewCreated. Example: token abc, user 7
            // and status 3 give the base URL plus
            // /messagePayment/index?access_token=abc&defaultUserID=7&statusID=3.
            String url = OAuthManager.getOAuthBaseUrl(application) +
                    String.format("/messagePayment/index?access_token=%s&defaultUserID=%d&statusID=%d", token, user.userID, message.statusID);
            webView.loadUrl(url);
        }
    }

    @JavascriptInterface
    public Object backToMessage(Object e) {
        popFragment();
        return e;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        message = (Messages)getArguments().get("message");
    }
}
