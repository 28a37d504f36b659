package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Login page type "information": the school's information page (the same app info as the about
 * page, a URL or HTML) with a button that goes on to the login form.
 */
public class InformationFragment extends BaseFragment implements View.OnClickListener {

    public WebView aboutWebView;
    public Button enterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        aboutWebView = (WebView) view.findViewById(R.id.aboutWebView);
        enterButton = (Button) view.findViewById(R.id.enterButton);
        UIHelpers.setButtonStyle(enterButton, getContext());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is set before the fetch, so the button works while the page loads and after
        // a failed fetch.
        enterButton.setOnClickListener(this);
        APIHttpClient.getString("/api/getAppInfo", new APIHttpClient.FutureCallback() {
            @Override
            public void onException(int statusCode, Exception e) {
                // Without the page the button still leads on to the login form.
            }

            @Override
            public void onGetData(int statusCode, Object data) {
                final String html = (String) data;
                // The WebView is changed only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload is either a full URL or an HTML fragment.
                        if (html.startsWith("http")) {
                            aboutWebView.loadUrl(html);
                        } else {
                            // HTML content is wrapped with padding before it is shown.
                            aboutWebView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTMLWithPadding(html), "text/html", "UTF-8", "");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.enterButton) {
            // The login form opens for the default customer.
            switchFragment(LoginFragment.newInstance(CustomerInfo.getDefaultCustomer(getActivity())));
        }
    }
}
